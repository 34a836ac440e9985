/*
 * Runs the diagnostics screen's check-all button with the SS config removed from the backend's
 * data, so one protocol fails and the others pass. The first test switches auto mode on and reads
 * the end state from the screen's DiagnosticsCache and row views. The second attaches a
 * RecordingView to the presenter to catch the SS failure as it is told to the screen.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.view.View;

import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.util.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** "Check all protocols" on the diagnostics screen, with the automatic choice of the best one. */
@RunWith(RobolectricTestRunner.class)
public class VpnDiagnosticsCheckAllTest {
    private final DiagnosticsRun run = new DiagnosticsRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void checkAllRatesEveryProtocolAndAutoModeSelectsTheBestChecked() throws Exception {
        run.prepare();
        // The backend has no Shadowsocks config for the test server: that check fails to load it.
        run.editData(root -> root.getAsJsonObject("ss_servers").remove("127.0.0.1"));
        run.start();
        VpnDiagnosticsFragment screen = run.openDiagnostics();
        SettingPreferences settings = screen.settingPreferences;
        // SS is chosen first, so auto mode picking the best shows as a change of this setting.
        settings.setSelectedProtocol(Protocol.SS.value);

        screen.getAutoModeSwitch2().performClick();
        assertTrue(settings.getAutoModeEnabled());
        screen.getCheckAllButton().performClick();
        // The button stays disabled for the whole run; its enabling again marks the end.
        assertFalse(screen.getCheckAllButton().isEnabled());
        DiagnosticsRun.settleUntil(() -> screen.getCheckAllButton().isEnabled(), 90_000);
        // The results are shown again from the cache half a second after the run.
        DiagnosticsRun.idleFor(1000);

        DiagnosticsCache cache = screen.diagnosticsCache;
        // OPENVPN and WG pass against the test server; getIp holds the text OK, not an address.
        for (Protocol checked : new Protocol[]{Protocol.OPENVPN, Protocol.WG}) {
            assertEquals("OK", cache.loadResult(checked).getStatus());
            assertEquals("OK", cache.loadResult(checked).getDetailedStatus().getIp());
            assertTrue(cache.loadResult(checked).getDetailedStatus().getDownload() > 0);
        }
        assertEquals(View.VISIBLE, screen.getOpenVpnRatingLayout().getVisibility());
        assertEquals(View.VISIBLE, screen.getWgRatingLayout().getVisibility());
        // A failure is not kept: its row goes back to "not checked".
        assertNull(cache.loadResult(Protocol.SS));
        assertEquals(screen.getString(R.string.vpn_diagnostics_status_not_checked), screen.getSsStatusText().getText().toString());

        // The best comes from the cache, so it can only be one of the two kept results.
        Protocol best = cache.getBestProtocol();
        assertTrue(best == Protocol.OPENVPN || best == Protocol.WG);
        // Auto mode replaced the SS choice with the best protocol's value.
        assertEquals(best.value, settings.getSelectedProtocol());
        assertEquals(View.VISIBLE, screen.getSelectedProtocolText().getVisibility());
    }

    @Test
    public void protocolThatFailsDuringCheckAllShowsItsFailureBesideTheRating() throws Exception {
        run.prepare();
        run.editData(root -> root.getAsJsonObject("ss_servers").remove("127.0.0.1"));
        run.start();
        VpnDiagnosticsFragment screen = run.openDiagnostics();
        RecordingView view = new RecordingView(screen);
        ((VpnDiagnosticsPresenterImpl) screen.presenter).attachView(view);

        screen.getCheckAllButton().performClick();
        // This wait ends at SS's first final status while the run may still go on, hence the wait
        // for the button below.
        DiagnosticsRun.settleUntil(() -> view.finalStatus() != null && view.finalStatus().getProtocol() == Protocol.SS, 90_000);

        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.FAILED, view.finalStatus().getStatus());
        String message = view.finalStatus().getMessage();
        assertTrue(message, message != null && !message.isBlank());
        assertEquals(View.VISIBLE, screen.getSsStatusText().getVisibility());
        // The message the presenter told is the exact text of the SS row.
        assertEquals(message, screen.getSsStatusText().getText().toString());
        DiagnosticsRun.settleUntil(() -> screen.getCheckAllButton().isEnabled(), 90_000);
    }
}
