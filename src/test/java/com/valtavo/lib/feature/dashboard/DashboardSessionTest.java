/*
 * Runs the main screen through MainScreenRun, with some tests editing the backend data first: adsP
 * or discAd in settings "22", or the WireGuard server list. Robolectric shadows move the system
 * clock and read back dialogs and toasts, so a session's hour and the ads period pass without real
 * waiting. The helpers connect() and addTimeQuestion() come first in most tests and wait for the
 * connected screen and the loaded rewarded ad. tearDown stops the run. The cases cover the session
 * ending, the added hour surviving a reconnect, the ads period, the exit dialog, the daily
 * unofficial notice and the error for an empty server list.
 */
package com.valtavo.lib.feature.dashboard;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.valtavo.lib.App;
import com.valtavo.lib.MainScreenRun;
import com.valtavo.lib.R;
import com.valtavo.lib.dialog.CloseAppDialog;
import com.valtavo.lib.dialog.ErrorAppDialog;
import com.valtavo.lib.dialog.UnofficialDialog;
import com.valtavo.lib.feature.splash.SplashActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules around the dashboard's connection for a free user: the session's hour ends the
 * connection (the engine counts it on the system clock), more session time through a
 * rewarded ad (spaced by the settings' adsP) and the remainder kept for the next connect, the
 * exit dialog with its native ad before a disconnect (settings' discAd), the unofficial-build
 * notice, and the error when a protocol has no servers.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardSessionTest {
    private MainScreenRun run;

    @After
    public void tearDown() {
        if (run != null) run.stop();
    }

    private void connect() {
        run.tap(R.id.ctaView);
        assertTrue(run.settleUntil(run::connectedShown));
    }

    /** Taps "+1 hour" once the rewarded ad has loaded (1.5 s after the connection) and returns the question. */
    private AlertDialog addTimeQuestion() {
        // The add-time button only leads to the question once a rewarded ad is loaded, so the test
        // waits for it.
        assertTrue(run.settleUntil(() -> App.rewardedAd != null));
        run.tap(R.id.addTimeButton);
        run.idle(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Checks that the dialog is the add-time question, by its message, and not another dialog.
        assertEquals(run.app.getString(R.string.ads_dialog_message), message.getText().toString());
        return (AlertDialog) dialog;
    }

    @Test
    public void freeSessionEndsWhenItsTimeIsUsed() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        connect();
        assertTrue(run.settleUntil(() -> run.text(R.id.timerText).startsWith("0: 59")));
        // The session's hour passes (the engine counts it on the system clock), all but 3 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_600_000L - 5_000L));
        // The clock jump leaves about 5 s, so the timer reads "0: 00 : 0x" just before the session
        // ends.
        assertTrue(run.settleUntil(() -> run.text(R.id.timerText).startsWith("0: 00 : 0")));
        // When the time runs out the engine disconnects and the dashboard returns to idle.
        assertTrue("session over", run.settleUntil(run::idleShown));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
    }

    @Test
    public void rewardedAdAddsAnHourThatTheNextConnectKeeps() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        connect();
        assertTrue(run.settleUntil(() -> run.text(R.id.timerText).startsWith("0: 59")));

        addTimeQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "1: 59" means an hour was added to the 59 minutes already left.
        assertTrue("an hour added", run.settleUntil(() -> run.text(R.id.timerText).startsWith("1: 59")));
        // The time left is saved on every fifth tick.
        run.idle(Duration.ofSeconds(5));

        run.tap(R.id.disconnectButton);
        assertTrue(run.settleUntil(run::idleShown));
        connect();
        // After reconnecting the timer starts from the saved remainder, not from a fresh hour.
        assertTrue("saved remainder used", run.settleUntil(() -> run.text(R.id.timerText).startsWith("1: 59")));
    }

    @Test
    public void nextAdWithinTheAdsPeriodIsRefused() throws Exception {
        // An ads period of 600 s between rewarded ads.
        run = MainScreenRun.start(RuntimeEnvironment.getApplication(),
                data -> data.getAsJsonObject("settings").getAsJsonObject("22").addProperty("adsP", 600));
        connect();
        addTimeQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(run.settleUntil(() -> run.text(R.id.timerText).startsWith("1: 59")));

        run.idle(Duration.ofSeconds(30));
        run.tap(R.id.addTimeButton);
        run.idle(Duration.ofMillis(500));
        // About 570 of the 600 seconds are left; no ad and no added time.
        String toast = ShadowToast.getTextOfLatestToast();
        // About 30 s of the 600 have passed; the regex allows 540 to 599 to absorb timing drift.
        assertTrue(toast, toast.matches("Next ad available in 5[4-9]\\d seconds"));
        // Still "1: 5x": the refused tap added no time.
        assertTrue(run.text(R.id.timerText).startsWith("1: 5"));
    }

    @Test
    public void exitDialogAsksBeforeDisconnecting() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication(),
                data -> data.getAsJsonObject("settings").getAsJsonObject("22").addProperty("discAd", 1));
        connect();
        // Waits for the native ad so the dialog has one to show.
        assertTrue(run.settleUntil(() -> App.nativeAd != null));

        run.tap(R.id.disconnectButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CloseAppDialog && dialog.isShowing());
        assertEquals("the native ad loaded after connecting", View.VISIBLE, dialog.findViewById(R.id.closeAppNativeAd).getVisibility());
        // Cancel closes the dialog and must leave the connection up.
        dialog.findViewById(R.id.closeAppCancel).performClick();
        run.idle(Duration.ofSeconds(2));
        assertTrue("cancel keeps the connection", run.connectedShown());

        run.tap(R.id.disconnectButton);
        // Never show disconnects at once and turns the question off for later disconnects.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeAppNeverShow).performClick();
        assertTrue(run.settleUntil(run::idleShown));

        connect();
        int shown = ShadowDialog.getShownDialogs().size();
        run.tap(R.id.disconnectButton);
        // The dialog count stays the same, so this disconnect asked nothing.
        assertEquals("not asked again", shown, ShadowDialog.getShownDialogs().size());
        assertTrue(run.settleUntil(run::idleShown));
    }

    @Test
    public void unofficialBuildIsToldOncePerDay() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        // The notice shows on the first start; all dialogs are dismissed before reopening.
        assertTrue(run.openDialogs().stream().anyMatch(d -> d instanceof UnofficialDialog));
        run.openDialogs().forEach(Dialog::dismiss);

        run.activity.openMainScreen();
        run.settleUntil(() -> run.dashboard() != null && run.dashboard().getView() != null);
        run.idle(Duration.ofSeconds(2));
        // Reopening the main screen the same day must not show the notice again.
        assertFalse(run.openDialogs().stream().anyMatch(d -> d instanceof UnofficialDialog));
    }

    @Test
    public void protocolWithoutServersShowsErrorAndRestarts() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        // Empties the WireGuard list only after start, so the list is empty only when the protocol
        // is chosen on the dashboard.
        run.editData(data -> data.getAsJsonObject("wg_servers_list").getAsJsonObject("22").add("servers", new JsonArray()));

        run.tap(R.id.wireGuardRadio);
        assertTrue(run.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorAppDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The error title ends with the code " #499".
        assertTrue(((TextView) dialog.findViewById(R.id.errorAppTitle)).getText().toString().endsWith(" #499"));

        // The restart button must start SplashActivity.
        dialog.findViewById(R.id.errorAppRestart).performClick();
        Intent next = shadowOf(run.app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
