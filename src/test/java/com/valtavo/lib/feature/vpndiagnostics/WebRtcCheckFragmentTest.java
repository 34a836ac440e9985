package com.valtavo.lib.feature.vpndiagnostics;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.lib.App;
import com.valtavo.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WebRTC leak check, opened from diagnostics while the VPN is up. Robolectric's WebView runs no
 * JavaScript: the page's lines are handed to the page's bridge as the page would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcCheckFragmentTest {
    private final DiagnosticsRun run = new DiagnosticsRun();
    private HttpServer ipService;
    private WebRtcCheckFragment screen;

    @After
    public void tearDown() throws Exception {
        // Disconnected again from the dashboard, as the user does: the next test starts with no VPN.
        if (run.main != null && App.isConnected) {
            run.main.findViewById(R.id.navDashboard).performClick();
            DiagnosticsRun.settleUntil(() -> run.main.findViewById(R.id.disconnectButton) != null, 5_000);
            run.main.findViewById(R.id.disconnectButton).performClick();
            DiagnosticsRun.settleUntil(() -> !App.isConnected, 20_000);
        }
        run.stop();
        if (ipService != null) ipService.stop(0);
    }

    /** From the start: connect on the dashboard, then diagnostics, then the WebRTC check. */
    private void openCheck() throws Exception {
        run.start();
        run.main.findViewById(R.id.ctaView).performClick();
        TextView status = run.main.findViewById(R.id.statusText);
        DiagnosticsRun.settleUntil(() -> App.isConnected
                && run.main.getString(R.string.connected).equals(status.getText().toString()), 30_000);
        // The dashboard loads its ads 1.5 s after the first connection and needs to be on screen then.
        DiagnosticsRun.idleFor(2_000);
        VpnDiagnosticsFragment diagnostics = run.openDiagnostics();
        assertTrue(diagnostics.getWebrtcCheckButton().isEnabled());
        diagnostics.getWebrtcCheckButton().performClick();
        DiagnosticsRun.settleUntil(() -> run.current() instanceof WebRtcCheckFragment && run.current().getView() != null, 5_000);
        screen = (WebRtcCheckFragment) run.current();
    }

    /** Starts a check; returns the page's bridge once the public IP is known and the page loaded. */
    private WebRtcCheckFragment.JsBridge startCheck() throws Exception {
        WebView page = screen.requireView().findViewById(R.id.webViewHidden);
        Object before = shadowOf(page).getLastLoadData();
        screen.requireView().findViewById(R.id.btnWebRtcCheck).performClick();
        DiagnosticsRun.settleUntil(() -> shadowOf(page).getLastLoadData() != before, 20_000);
        return (WebRtcCheckFragment.JsBridge) shadowOf(page).getJavascriptInterface("AndroidBridge");
    }

    private String text(int id) {
        TextView view = screen.requireView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void awaitResult() throws Exception {
        DiagnosticsRun.settleUntil(() -> screen.requireView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 10_000);
    }

    @Test
    public void candidatesWithoutTheDevicesAddressesAreNoLeakAndNoAnswerIsNoStun() throws Exception {
        run.prepare();
        openCheck();

        WebRtcCheckFragment.JsBridge bridge = startCheck();
        // A host candidate hidden behind an mDNS name, and the public address the STUN server saw,
        // which is the one the IP service saw.
        bridge.post("c:candidate:1 1 udp 2113937151 0f3c2a8e-5d1b-4f7a-9c2e-7b6d1e4a9f20.local 54400 typ host generation 0");
        bridge.post("c:candidate:2 1 udp 1677729535 127.0.0.1 54401 typ srflx raddr 0.0.0.0 rport 0 generation 0");
        DiagnosticsRun.idleFor(2_000);
        awaitResult();
        assertEquals(screen.getString(R.string.detailed_status_no_leak), text(R.id.textStatus));
        assertEquals(screen.getString(R.string.public_ip, "127.0.0.1"), text(R.id.textPublicIps));
        assertEquals(screen.getString(R.string.local_ip, screen.getString(R.string.ip_info_empty)), text(R.id.textLocalIps));
        assertEquals(null, text(R.id.textLeakedIps));

        // The page sends nothing at all: after 5 s the check says WebRTC revealed nothing.
        startCheck();
        DiagnosticsRun.idleFor(4_000);
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.progressBar).getVisibility());
        DiagnosticsRun.idleFor(1_000);
        awaitResult();
        assertEquals(screen.getString(R.string.detailed_status_no_stun), text(R.id.textStatus));
    }

    @Test
    public void vpnAddressAmongTheHostCandidatesIsALeak() throws Exception {
        run.prepare();
        // The tunnel's own address, from the WireGuard config the backend gives for the test server.
        String config = readWireGuardConfig();
        Matcher address = Pattern.compile("Address = ([0-9.]+)/").matcher(config);
        assertTrue(address.find());
        String tunnelAddress = address.group(1);
        assertTrue(tunnelAddress.startsWith("10."));
        // An IP service that sees the tunnel's address.
        ipService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ipService.createContext("/", exchange -> {
            byte[] body = tunnelAddress.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ipService.start();
        openCheck();
        List<String> urls = IpCheckerHelper.Companion.getIpServiceUrls();
        for (int i = 0; i < urls.size(); i++) urls.set(i, "http://127.0.0.1:" + ipService.getAddress().getPort() + "/");

        WebRtcCheckFragment.JsBridge bridge = startCheck();
        bridge.post("c:candidate:1 1 udp 2122260223 " + tunnelAddress + " 54400 typ host generation 0");
        bridge.post("e:complete");
        DiagnosticsRun.idleFor(2_000);
        awaitResult();

        assertEquals(screen.getString(R.string.detailed_status_leak_duplicate), text(R.id.textStatus));
        assertEquals(screen.getString(R.string.local_ip, tunnelAddress), text(R.id.textLocalIps));
        assertEquals(screen.getString(R.string.leaked_ips, tunnelAddress), text(R.id.textLeakedIps));
        assertNotNull(text(R.id.textInstructions));
        assertFalse(text(R.id.textPublicIps).contains(screen.getString(R.string.ip_info_empty)));
    }

    @Test
    public void leavingTheScreenWhileItsResultIsQueuedReturnsToDiagnostics() throws Exception {
        run.prepare();
        openCheck();

        WebRtcCheckFragment.JsBridge bridge = startCheck();
        bridge.post("e:complete");
        // The screen's back button, before the main looper has shown the result.
        run.main.findViewById(R.id.menuButton).performClick();
        DiagnosticsRun.idleFor(1_000);
        DiagnosticsRun.settleUntil(() -> run.current() instanceof VpnDiagnosticsFragment, 5_000);
    }

    private String readWireGuardConfig() throws Exception {
        String[] config = new String[1];
        run.editData(root -> config[0] = root.getAsJsonObject("wg_servers").getAsJsonObject("127.0.0.1").get("config").getAsString());
        return config[0];
    }
}
