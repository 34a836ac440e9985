/*
 * Tests the foreground status notification that VpnStatusService posts, its "connect now" action,
 * the alarm that re-runs the VPN check every five seconds, and the receiver that starts the
 * service after boot or an app update. The notification tests start the service alone through
 * Robolectric's ServiceController and read the notification and alarm from shadows. The "connect
 * now" tests first run the whole app through StartedApp, connecting and then disconnecting so
 * there is a last server, and only then start the service. The action intent is then delivered
 * either to the open main screen or to a fresh one. tearDown stops any app run and clears
 * FirebaseApp instances so the next test starts without them.
 */
package com.valtavo.lib.status;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.github.shadowsocks.bg.BaseService;
import com.google.firebase.FirebaseApp;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.feature.naviagation.NavigationActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The always-on status notification and its restart after boot. */
@RunWith(RobolectricTestRunner.class)
public class VpnStatusServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that run the whole app; it stays null in the others, hence the null
     * check in tearDown.
     */
    private StartedApp started;

    @After
    public void tearDown() {
        if (started != null) started.stop();
        // The boot test starts no app run; the FirebaseApp of its application goes too.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Looks the alarm manager up on each call and wraps it in its Robolectric shadow.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void postsTheStatusNotificationAndChecksAgainInFiveSeconds() {
        // Start id 1 for the first start; the check intent below is delivered as start id 2 on the
        // same service instance.
        ServiceController<VpnStatusService> controller = Robolectric.buildService(VpnStatusService.class).create().startCommand(0, 1);
        // Read straight after the start so the expected trigger time can be computed from it; this
        // works because Robolectric's clock does not move on its own between the two.
        long now = SystemClock.elapsedRealtime();

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The test pins the exact notification id the service uses for its foreground
        // notification.
        assertEquals(1235, shadowOf(controller.get()).getLastForegroundNotificationId());
        // The channel id is "StatusChannel" followed by the package name, so for a package p it
        // reads "StatusChannelp".
        assertEquals("StatusChannel" + app.getPackageName(), notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("StatusChannel" + app.getPackageName()));
        assertEquals(app.getString(R.string.connect_now_notification_action), notification.actions[0].title.toString());
        // getSavedIntent recovers the Intent wrapped inside the action's PendingIntent.
        Intent connectNow = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(NavigationActivity.class.getName(), connectNow.getComponent().getClassName());
        assertEquals("action_connect_last_notification", connectNow.getAction());

        // getNextScheduledAlarm takes the alarm off the shadow's list, so the later peek can only
        // find an alarm scheduled by the second start.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 5000, alarm.getTriggerAtMs());
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(VpnStatusService.class.getName(), check.getComponent().getClassName());
        // The check action is the channel id with ".ACTION_CHECK_VPN_STATUS" appended.
        assertEquals("StatusChannel" + app.getPackageName() + ".ACTION_CHECK_VPN_STATUS", check.getAction());

        // The check finds no tunnel here: the service keeps its notification and checks again.
        controller.withIntent(check).startCommand(0, 2);
        assertTrue(!shadowOf(controller.get()).isStoppedBySelf());
        assertNotNull(alarms().peekNextScheduledAlarm());

        // Stopping the service cancels the pending check.
        controller.destroy();
        // peekNextScheduledAlarm leaves the list as it is; null here means destroy removed the
        // alarm rescheduled by the check.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void connectNowConnectsTheLastServer() throws Exception {
        started = StartedApp.start(app);
        NavigationActivity main = started.main.get();
        main.findViewById(R.id.ctaView).performClick();
        // Waits up to 120 settle rounds until the VPN library's last level and the app's own flag
        // both report a connection.
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED && App.isConnected, 120));
        StartedApp.settle(4);
        main.findViewById(R.id.disconnectButton).performClick();
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED && !App.isConnected, 120));
        StartedApp.closeDialog();

        // The service starts only after the disconnect, so its "connect now" action refers to a
        // server that has already been used.
        ServiceController<VpnStatusService> service = Robolectric.buildService(VpnStatusService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent connectNow = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Hands the action to the main screen that is already open as a new intent, as happens
        // when the app is running.
        started.main.newIntent(connectNow);
        NavigationActivity shown = started.main.get();
        assertConnectedToLocalFree(shown);
        // The default "?" tells a missing key from an empty one: an empty string means the action
        // was stored and then cleared.
        assertEquals("", App.instance.settingPreferences.prefs.getString("key_action", "?"));
        disconnect(shown);
        service.destroy();
    }

    @Test
    public void connectNowWhileTheAppIsClosedConnectsTheLastServerAfterTheSplash() throws Exception {
        started = StartedApp.start(app);
        started.main.get().findViewById(R.id.ctaView).performClick();
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED && App.isConnected, 120));
        StartedApp.settle(4);
        started.main.get().findViewById(R.id.disconnectButton).performClick();
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED && !App.isConnected, 120));
        StartedApp.closeDialog();
        // Takes the main screen down through its full lifecycle so that the notification action
        // meets a closed app.
        started.main.pause().stop().destroy();

        ServiceController<VpnStatusService> service = Robolectric.buildService(VpnStatusService.class).create().startCommand(0, 1);
        Intent connectNow = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        // A new process creates the main screen for the action; its dashboard finds no config key
        // and starts the splash without an action, and the process ends.
        ActivityController<NavigationActivity> fromNotification = Robolectric.buildActivity(NavigationActivity.class, connectNow).create();
        // Runs the work the new screen posted, which includes starting the splash.
        shadowOf(Looper.getMainLooper()).idle();
        fromNotification.destroy();
        // The pending action survives in preferences as "last" for the screen opened after the
        // splash.
        assertEquals("last", App.instance.settingPreferences.prefs.getString("key_action", ""));
        NavigationActivity shown = started.openMainScreen();
        assertConnectedToLocalFree(shown);
        disconnect(shown);
        service.destroy();
    }

    /**
     * Waits until both the VPN level and the status text show a connection, then checks that the
     * server shown is "Local Free".
     */
    private void assertConnectedToLocalFree(NavigationActivity shown) {
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED
                && app.getString(R.string.connected).contentEquals(((TextView) shown.findViewById(R.id.statusText)).getText()), 120));
        assertEquals("Local Free", ((TextView) shown.findViewById(R.id.serverNameText)).getText().toString());
    }

    private static void disconnect(NavigationActivity shown) {
        StartedApp.settle(4);
        shown.findViewById(R.id.disconnectButton).performClick();
        StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED, 120);
    }

    @Test
    public void bootAndAppUpdateStartTheStatusServiceAndNothingElseDoes() {
        // Sent as a real broadcast, so it reaches the receiver through its registration, and one
        // settle round lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartedApp.settle(1);
        Intent startedService = shadowOf(app).getNextStartedService();
        assertNotNull(startedService);
        assertEquals(VpnStatusService.class.getName(), startedService.getComponent().getClassName());

        // Calls the receiver directly with the update action instead of broadcasting it.
        new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(VpnStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new AutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // getNextStartedService consumes each intent it returns, so null here means the screen-on
        // intent started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
