/*
 * Checks the public IP lookup by pointing the helper's own list of service URLs at local pages and
 * waiting for one lookup's callback. services() overwrites that list in place, and lookUp()
 * gathers the callback's values in an array.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.os.Looper;

import com.valtavo.lib.speedtest.standin.LocalTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The public IP lookup over the code's list of IP services, here the local stand-in's pages. */
@RunWith(RobolectricTestRunner.class)
public class IpCheckerHelperTest {
    private LocalTestServer server;
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        server = LocalTestServer.start();
        // Port 0 lets the system pick a free port. The socket closes with the try block, so that
        // port has no listener and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Points the code's own list of IP services (it has no setting) at the given addresses, in order. */
    private static void services(String... urls) {
        List<String> list = IpCheckerHelper.Companion.getIpServiceUrls();
        // Slots past the end of urls take the last one: with five slots and two urls, slots 1 to 4
        // all get urls[1]. An empty urls array fails at index -1.
        for (int i = 0; i < list.size(); i++) list.set(i, urls[Math.min(i, urls.length - 1)]);
    }

    private static String[] lookUp() throws InterruptedException {
        // Slot 2 is set last, so a callback that gives a null IP can be told apart from no
        // callback yet.
        String[] answer = new String[3];
        new IpCheckerHelper().fetchPublicIp((ip, error) -> {
            answer[0] = ip;
            answer[1] = error;
            answer[2] = "done";
        });
        DiagnosticsRun.settleUntil(() -> answer[2] != null, 20_000);
        return answer;
    }

    @Test
    public void firstServiceGivingAnAddressAnswersAndEarlierFailuresAreNoError() throws Exception {
        // The first three give no address, by a 503, a refused connection and a 200 page without
        // one. That makes the JSON page, fourth in the list, the first to answer.
        services(server.getBaseUrl() + "status/503", "http://127.0.0.1:" + closedPort + "/ip",
                server.getBaseUrl() + "status/200", server.getBaseUrl() + "backend/getIP.php", server.getBaseUrl() + "ip");

        String[] answer = lookUp();
        // A JSON answer gives the first dotted quad in it.
        assertEquals("127.0.0.1", answer[0]);
        assertNull(answer[1]);
        // The JSON page was asked once and the last page never: the lookup stops at the first
        // address.
        assertEquals(1, server.getHits("/backend/getIP.php"));
        assertEquals(0, server.getHits("/ip"));
    }

    @Test
    public void noServiceGivingAnAddressEndsWithTheLastError() throws Exception {
        services(server.getBaseUrl() + "status/200", server.getBaseUrl() + "status/451");

        String[] answer = lookUp();
        assertNull(answer[0]);
        // The error reported is the last service's, though the first service failed too.
        assertTrue(answer[1], answer[1].startsWith("HTTP 451"));
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
    }
}
