/*
 * Opens the speed test screen from the diagnostics screen through DiagnosticsRun and reads what it
 * shows. One test runs a full test against the run's test server, and another points the test
 * server at a closed port. A third drives OoklaSpeedTestHelper alone, starting it twice and
 * stopping it, and expects no callback. Each test calls prepare() before anything else, and the
 * run is stopped after each.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import com.valtavo.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The speed test, opened from the diagnostics screen with the ad settings' test server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own run.
     */
    private final DiagnosticsRun run = new DiagnosticsRun();

    @After
    public void tearDown() {
        run.stop();
    }

    private SpeedTestFragment openSpeedTest() throws Exception {
        run.start();
        run.openDiagnostics().getSpeedTestButton().performClick();
        // The view must exist before the test looks up its widgets.
        DiagnosticsRun.settleUntil(() -> run.current() instanceof SpeedTestFragment && run.current().getView() != null, 5_000);
        return (SpeedTestFragment) run.current();
    }

    @Test
    public void speedTestOnTheTestServerReportsPingDownloadAndUploadAndEnds() throws Exception {
        run.prepare();
        SpeedTestFragment screen = openSpeedTest();
        assertTrue(((android.widget.RadioButton) screen.requireView().findViewById(R.id.rbLibre)).isChecked());

        screen.btnStartTest.performClick();
        // While the test runs the button offers cancel; it shows the start text again at the end.
        assertEquals(screen.getString(R.string.test_cancel), screen.btnStartTest.getText().toString());
        DiagnosticsRun.settleUntil(() -> !screen.isRunning(), 60_000);

        // Each figure has two decimals and its unit, with a dot or a comma as the locale gives it:
        // 12.34 ms and 12,34 ms both match.
        assertTrue(screen.tvPing.getText().toString(), screen.tvPing.getText().toString().matches("\\d+[.,]\\d\\d ms"));
        assertTrue(screen.tvJitter.getText().toString().matches("\\d+[.,]\\d\\d ms"));
        assertTrue(screen.tvDownloadSpeed.getText().toString(), screen.tvDownloadSpeed.getText().toString().matches("\\d+[.,]\\d\\d Mbps"));
        assertTrue(screen.tvUploadSpeed.getText().toString().matches("\\d+[.,]\\d\\d Mbps"));
        assertEquals(run.testServer.getBaseUrl(), screen.tvServerName.getText().toString());
        assertEquals(screen.getString(R.string.speed_test_start), screen.btnStartTest.getText().toString());
        assertTrue(run.testServer.getHits("/backend/empty.php") > 0);
        assertTrue(run.testServer.getHits("/backend/garbage.php") > 0);
        // More than 1 MiB (1 048 576 bytes) reached the server, so an upload ran.
        assertTrue(run.testServer.getBytesReceived() > 1024 * 1024);
    }

    @Test
    public void unreachableServerEndsTheRunWithItsErrorShown() throws Exception {
        run.prepare();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Set after prepare and before the screen opens, so the test uses the closed port.
        run.setTestServer("127.0.0.1:" + closed);
        SpeedTestFragment screen = openSpeedTest();

        screen.btnStartTest.performClick();
        DiagnosticsRun.settleUntil(() -> !screen.isRunning(), 30_000);

        String logs = screen.tvDiagnosticLogs.getText().toString();
        // With one server the log counts it 1/1, and after its error none is left.
        assertTrue(logs, logs.contains("Error on server 1/1: "));
        assertTrue(logs, logs.contains("All servers failed."));
        assertEquals(1, screen.getServerIndex());
        assertEquals(screen.getString(R.string.speed_test_dash), screen.tvDownloadSpeed.getText().toString());
        assertEquals(screen.getString(R.string.speed_test_start), screen.btnStartTest.getText().toString());
        // Download keeps its dash and no Download line was logged: the run ended before any
        // download result.
        assertFalse(logs.contains("Download:"));
    }

    @Test
    public void ooklaTestStartedAgainCancelsTheEarlierRunSoStopEndsBoth() throws Exception {
        run.prepare();
        OoklaSpeedTestHelper helper = new OoklaSpeedTestHelper();
        // A one-slot array lets the anonymous class count; each of the nine callbacks adds one.
        int[] results = new int[1];
        SpeedTestHelper.SpeedTestCallback callback = new SpeedTestHelper.SpeedTestCallback() {
            @Override public void onDownloadSpeed(double speed) { results[0]++; }
            @Override public void onDownloadProgress(double progress) { results[0]++; }
            @Override public void onPing(int ping, int jitter) { results[0]++; }
            @Override public void onPing(double ping) { results[0]++; }
            @Override public void onJitter(double jitter) { results[0]++; }
            @Override public void onProgress(int current, int total) { results[0]++; }
            @Override public void onUploadSpeed(double speed) { results[0]++; }
            @Override public void onUploadProgress(double progress) { results[0]++; }
            @Override public void onError(String message) { results[0]++; }
        };

        // The user starts the test again while the first run is going, then stops it.
        helper.runFullTest(run.testServer.getBaseUrl(), callback, "");
        // The second start, made while the first runs, is expected to cancel the first, so that
        // stop() ends both.
        helper.runFullTest(run.testServer.getBaseUrl(), callback, "");
        helper.stop();
        // The wait ends at the first callback or after 3 seconds of wall time. The 10_000 given is
        // only the outer limit.
        long end = System.currentTimeMillis() + 3_000;
        DiagnosticsRun.settleUntil(() -> results[0] > 0 || System.currentTimeMillis() > end, 10_000);

        assertEquals(0, results[0]);
    }
}
