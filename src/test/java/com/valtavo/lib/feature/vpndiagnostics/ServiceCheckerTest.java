/*
 * Checks how ServiceChecker.checkService turns one request into ok, an HTTP code and an error
 * kind. check() wraps the URL in a Service and runs the suspend call to its end with runBlocking,
 * handing on the continuation by hand from Java. Answers come from the local server's status
 * pages, a port with no listener, and servers made by serve(). Those servers either write a fixed
 * plain HTTP reply or keep each connection open without a word; the kept sockets go into silent
 * and are closed in tearDown.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import com.valtavo.lib.speedtest.standin.LocalTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How a service check reads an answer: HTTP codes and the errors of a request that got none. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCheckerTest {
    private LocalTestServer server;
    /**
     * The acceptor thread adds to this list while tearDown reads it, hence the synchronized list.
     */
    private final List<Socket> silent = java.util.Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = LocalTestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (silent) {
            for (Socket socket : silent) socket.close();
        }
    }

    interface Answer {
        void to(Socket socket) throws Exception;
    }

    /** A server on 127.0.0.1 that gives each connection the answer. */
    private static ServerSocket serve(Answer answer) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            // One thread answers each accepted connection in turn. Closing the server socket makes
            // accept throw, which ends the loop.
            try {
                while (true) answer.to(server.accept());
            } catch (Exception ignored) {
                // Closed.
            }
        });
        // A daemon thread does not keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static ServiceChecker.ServiceCheckResult check(String url) throws InterruptedException {
        ServiceChecker.Service service = new ServiceChecker.Service(1, "site", url, "🔍");
        // The lambda is the suspend block, and its continuation is passed straight to
        // checkService.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                new ServiceChecker(null).checkService(service, continuation));
    }

    @Test
    public void httpAnswersBelow500ExceptLegalBlockCountAsReachable() throws Exception {
        for (int code : new int[]{200, 301, 403, 404}) {
            ServiceChecker.ServiceCheckResult result = check(server.getBaseUrl() + "status/" + code);
            assertTrue("HTTP " + code, result.getOk());
            assertEquals(Integer.valueOf(code), result.getStatusCode());
            assertNull(result.getErrorKind());
        }
        // 451 fails though it is below 500, as 500 and 503 do. An answer came, so each keeps its
        // code and has no error kind.
        for (int code : new int[]{451, 500, 503}) {
            ServiceChecker.ServiceCheckResult result = check(server.getBaseUrl() + "status/" + code);
            assertFalse("HTTP " + code, result.getOk());
            assertEquals(Integer.valueOf(code), result.getStatusCode());
            assertNull(result.getErrorKind());
        }
    }

    @Test
    public void requestsWithoutAnswerAreToldApartByTheirError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServiceChecker.ServiceCheckResult refused = check("http://127.0.0.1:" + closed + "/");
        assertFalse(refused.getOk());
        assertNull(refused.getStatusCode());
        assertEquals("REFUSED", refused.getErrorKind());

        // https:// (the scheme a typed site gets) to a server that answers in plain HTTP at once.
        ServerSocket plain = serve(socket -> {
            // A plain HTTP reply to a TLS handshake cannot be read as TLS, so the check ends in an
            // SSL error, not HTTP 400.
            socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
            socket.getOutputStream().flush();
            socket.close();
        });
        try {
            ServiceChecker.ServiceCheckResult ssl = check("https://127.0.0.1:" + plain.getLocalPort() + "/");
            assertFalse(ssl.getOk());
            assertEquals("SSL", ssl.getErrorKind());
        } finally {
            plain.close();
        }

        // A server that takes the connection and never answers.
        ServerSocket mute = serve(silent::add);
        try {
            ServiceChecker.ServiceCheckResult timeout = check("http://127.0.0.1:" + mute.getLocalPort() + "/");
            assertFalse(timeout.getOk());
            assertEquals("TIMEOUT", timeout.getErrorKind());
        } finally {
            mute.close();
        }
    }
}
