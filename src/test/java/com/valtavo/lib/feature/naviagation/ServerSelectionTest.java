/*
 * Drives the real main screen through one MainScreenRun per test; each test starts it and tearDown
 * stops it. pick opens the server list from the banner button, waits until the named row is laid
 * out, clicks it and then lets half a second of work run. row finds a row by the text of its
 * server_name view. connectedTo only passes when the dashboard's texts, the VPN core's last status
 * level and the last connected profile's host all agree. proDialog fails the test unless the
 * newest dialog is a ProServerDialog that is showing.
 */
package com.valtavo.lib.feature.naviagation;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.lib.MainScreenRun;
import com.valtavo.lib.R;
import com.valtavo.lib.dialog.CodeBuyDialog;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Picking a server from the list (NavigationActivity.selectServer) as a free user: a free server
 * is connected from the dashboard; a PRO server opens the PRO dialog, whose rewarded ad unlocks it
 * for one connection and whose code purchase ends in the licence server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSelectionTest {
    private MainScreenRun run;

    @After
    public void tearDown() {
        // run stays null when MainScreenRun.start throws, so there is nothing to stop then.
        if (run != null) run.stop();
    }

    private void pick(String name) {
        run.tap(R.id.serverBannerButton);
        assertTrue(run.settleUntil(() -> row(name) != null));
        row(name).performClick();
        run.idle(Duration.ofMillis(500));
    }

    private View row(String name) {
        RecyclerView list = run.activity.findViewById(R.id.server_list);
        // The list is absent until the server list fragment is attached; returning null lets
        // settleUntil keep waiting instead of failing.
        if (list == null) return null;
        // Only rows that are currently attached are searched, so a row scrolled off screen counts
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.server_name)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private boolean connectedTo(String name, String ip) {
        return run.connectedShown() && run.text(R.id.serverNameText).equals(name) && run.text(R.id.ipText).equals(": " + ip)
                && VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED
                && ProfileManager.getLastConnectedVpn().mConnections[0].mServerName.equals(ip);
    }

    private ProServerDialog proDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProServerDialog && dialog.isShowing());
        return (ProServerDialog) dialog;
    }

    @Test
    public void freeServerPickedIsConnectedFromTheDashboard() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        pick("Local Free 2");
        assertTrue(run.settleUntil(() -> connectedTo("Local Free 2", "127.0.0.3")));
    }

    @Test
    public void proServerUnlocksAfterTheRewardedAdForOneConnection() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        pick("Local Pro");
        // The negative button closes the PRO dialog without unlocking anything: two seconds later
        // the list is still shown and no dashboard has appeared.
        proDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.idle(Duration.ofSeconds(2));
        assertTrue("still locked", row("Local Pro") != null && run.dashboard() == null);

        row("Local Pro").performClick();
        run.idle(Duration.ofMillis(500));
        // The positive button takes the rewarded-ad path; success is the PRO server connected
        // under its own IP, 127.0.0.2.
        proDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(run.settleUntil(() -> connectedTo("Local Pro", "127.0.0.2")));

        // After disconnecting, the connect button on the dashboard must raise the PRO dialog again
        // instead of reconnecting, which shows the unlock covered only one connection.
        run.tap(R.id.disconnectButton);
        assertTrue(run.settleUntil(run::idleShown));
        run.tap(R.id.ctaView);
        run.idle(Duration.ofSeconds(3));
        proDialog();
        assertFalse("the ad unlocked one connection", run.connectedShown());
    }

    @Test
    public void enteredCodeIsRefusedAndAnEmptyOneIsNotSent() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        pick("Local Pro");
        // The neutral button leads to code purchase, which must open a CodeBuyDialog.
        proDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        run.idle(Duration.ofMillis(500));
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof CodeBuyDialog);

        ((AlertDialog) buy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle(Duration.ofMillis(500));
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitting with nothing typed must only toast code_empty; no progress view means no
        // request was sent.
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle(Duration.ofSeconds(1));
        assertEquals(run.app.getString(R.string.code_empty), ShadowToast.getTextOfLatestToast());
        assertFalse("no request", run.shown(R.id.progress));

        // The code entry is opened again directly through the presenter rather than through the
        // dialogs.
        run.activity.presenter.openCodeActivation();
        // The entry field is the first child of the AlertDialog's custom frame, so the code goes
        // into that child.
        entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) entry.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("ABC123");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(run.settleUntil(() -> run.app.getString(R.string.code_activation_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(run.shown(R.id.progress));
        // A subscription status of 0 is what a free user has, and the PRO row is still listed.
        assertEquals("still a free user", 0, run.activity.repository.getSubscriptionStatus());
        assertNotEquals(null, row("Local Pro"));
    }
}
