/*
 * Drives the diagnostics screen, opened fresh through DiagnosticsRun before each test, and reads
 * what it shows. One test checks a single protocol with a RecordingView attached to the presenter,
 * following the phases, the progress, the cached rating and the details text. Another runs the
 * popular-services check and reads each row through rowText. A third tries the custom website
 * check with an empty field, a refused port and an address with no host. rowText and collect
 * flatten a row's text views into one string joined by '|'.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.lib.R;
import com.valtavo.lib.util.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The diagnostics screen opened from the main screen's drawer, against the local stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnDiagnosticsFragmentTest {
    private final DiagnosticsRun run = new DiagnosticsRun();
    private VpnDiagnosticsFragment screen;

    @Before
    public void setUp() throws Exception {
        run.prepare().start();
        screen = run.openDiagnostics();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void checkOfOneProtocolRunsItsPhasesThroughTheTestServerAndEndsOkWithRatingAndDetails() throws Exception {
        RecordingView view = new RecordingView(screen);
        ((VpnDiagnosticsPresenterImpl) screen.presenter).attachView(view);

        screen.getOpenVpnCheckText().performClick();
        // The rating area showing is the sign that the check has ended.
        DiagnosticsRun.settleUntil(() -> screen.getOpenVpnRatingLayout().getVisibility() == View.VISIBLE, 60_000);

        // phases() drops repeats in a row, so this says every phase came, in declaration order,
        // with none coming back later.
        assertEquals(Arrays.asList(DiagnosticsProgressPhase.values()), view.phases());
        int shown = 0;
        // Percentages never go down and end at 100: 10, 40, 40, 100 passes, while 10, 40, 30
        // fails.
        for (kotlin.Pair<Integer, DiagnosticsProgressPhase> step : view.getProgress()) {
            assertTrue(view.getProgress().toString(), step.getFirst() >= shown);
            shown = step.getFirst();
        }
        assertEquals(100, shown);
        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.OK, view.finalStatus().getStatus());

        VpnProtocolChecker.DetailedStatus details = screen.getOpenVpnDetailedStatus();
        // Connection and IP hold the text OK, while ping, download and upload hold measures.
        assertEquals("OK", details.getConnection());
        assertEquals("OK", details.getIp());
        assertNotNull(details.getPing());
        assertTrue(details.getDownload() > 0);
        assertTrue(details.getUpload() > 0);
        // The speed test ran on the test server of the ad settings.
        assertTrue(run.testServer.getHits("/backend/garbage.php") > 0);
        assertTrue(run.testServer.getHits("/backend/empty.php") > 0);
        assertTrue(run.testServer.getBytesReceived() > 0);
        DiagnosticsCache.CachedResult cached = screen.diagnosticsCache.loadResult(Protocol.OPENVPN);
        assertEquals("OK", cached.getStatus());
        // The score text with its parentheses removed must equal the cached stars passed through
        // stars() and turned to a string.
        assertEquals(ProtocolRatingCalculator.stars(cached.getStars()) + "", screen.getOpenVpnScoreText().getText().toString().replaceAll("[()]", ""));
        assertEquals(screen.getString(R.string.vpn_diagnostics_check_button), screen.getOpenVpnCheckText().getText().toString());

        // Opening the details puts lines such as Connection: OK and IP: OK in the text.
        screen.getOpenVpnDetailsButton().performClick();
        String detailsShown = screen.getOpenVpnDetailsText().getText().toString();
        assertTrue(detailsShown, detailsShown.contains("Connection: OK") && detailsShown.contains("IP: OK"));
    }

    @Test
    public void serviceCheckShowsEachServiceByItsAnswerAndTheCounts() throws Exception {
        // RunSetup points the popular services at the stand-in: 200, 200, 403, 200, 451, 503, 200, 404.
        screen.getCheckServicesButton().performClick();
        DiagnosticsRun.settleUntil(() -> screen.getServicesSummaryText().getVisibility() == View.VISIBLE, 20_000);

        // Of the eight answers, the four 200s plus the 403 and the 404 count as available, six in
        // all. The 451 and the 503 count as blocked, two, and the last count is 0.
        assertEquals(screen.getString(R.string.vpn_diagnostics_services_summary, 6, 2, 0),
                screen.getServicesSummaryText().getText().toString());
        assertTrue(screen.getCheckServicesButton().isEnabled());
        // Level 1 first; all levels after three taps on "show all".
        assertEquals("🔍 Google|🟢 Available", rowText("Google"));
        assertEquals(null, rowText("Facebook"));
        for (int i = 0; i < 3; i++) screen.getShowAllServicesButton().performClick();
        // A 403 is available with a warning mark and a note, 451 and 503 are blocked, and a 404
        // stays available with its code.
        assertEquals("📘 Facebook|🟡 Available|the server answered 403 (forbidden)", rowText("Facebook"));
        assertEquals("🐦 Twitter|🔴 Blocked|unavailable for legal reasons (451)", rowText("Twitter"));
        assertEquals("🎬 Netflix|🔴 Blocked|HTTP 503", rowText("Netflix"));
        assertEquals("🛒 Amazon|🟢 Available|HTTP 404", rowText("Amazon"));
    }

    /** The texts of the service's row in the list, joined by "|"; null when the row is not shown. */
    private String rowText(String service) {
        ViewGroup list = screen.getServicesListLayout();
        // The row read is the first one that holds the service's name anywhere in it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (DiagnosticsRun.findText(row, service) == null) continue;
            StringBuilder text = new StringBuilder();
            collect(row, text);
            return text.toString();
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Text views add their trimmed text in view order, with '|' between texts but not
            // before the first.
            if (text.length() > 0) text.append('|');
            text.append(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            // Groups are walked depth first; any other view adds nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void websiteCheckNeedsAnAddressAndShowsAnUnansweredSiteAsBlocked() throws Exception {
        screen.getCheckWebsiteButton().performClick();
        // An empty field gives a toast and no check, and the result text stays hidden.
        assertEquals(screen.getString(R.string.vpn_diagnostics_toast_enter_url), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.getWebsiteCheckResultText().getVisibility());

        // A site on a port nothing listens on: the check reaches the host's https port, refused here.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        screen.getCustomUrlInput().setText("http://localhost:" + closed + "/page");
        screen.getCheckWebsiteButton().performClick();
        DiagnosticsRun.settleUntil(() -> screen.getWebsiteCheckResultText().getVisibility() == View.VISIBLE, 20_000);
        // The result puts the blocked text after its mark and the URL as typed on the next line.
        assertEquals("🔴 " + screen.getString(R.string.vpn_service_blocked) + "\nhttp://localhost:" + closed + "/page",
                screen.getWebsiteCheckResultText().getText().toString());
        assertTrue(screen.getCheckWebsiteButton().isEnabled());

        // An address without a host is answered at once, without a request.
        screen.getCustomUrlInput().setText("https://");
        screen.getCheckWebsiteButton().performClick();
        // The wait is on the text, since the result view is already visible from the check before.
        DiagnosticsRun.settleUntil(() -> screen.getWebsiteCheckResultText().getText().toString().endsWith("\nhttps://"), 5_000);
        assertTrue(screen.getWebsiteCheckResultText().getText().toString().startsWith("🔴"));
    }
}
