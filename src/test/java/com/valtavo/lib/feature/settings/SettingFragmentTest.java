/*
 * Exercises the settings screen of an app started once per test: openSettings starts StartedApp on
 * the first call and later only navigates back to settings within the same session. Views are
 * looked up in whatever main activity started.main currently returns, so lookups made after the
 * activity is recreated reach the new one. Each setting is checked in three places: the
 * "preference_setting" store, the switch state, and the part of the app that reads it. Those parts
 * are the dashboard presenter, the status service, the locale and the server list.
 */
package com.valtavo.lib.feature.settings;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.bg.BaseService;
import com.valtavo.lib.App;
import com.valtavo.lib.NearbyAPIHelper;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.dialog.CodeBuyDialog;
import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.dashboard.DashboardPresenterImpl;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.serverlist.ServerListFragment;
import com.valtavo.lib.feature.vpndiagnostics.GpsMockFragment;
import com.valtavo.lib.notification.VpnRefreshTimerNotification;
import com.valtavo.lib.status.VpnStatusService;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the main screen's drawer, and what each setting changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @After
    public void tearDown() {
        // started is null when no test step reached openSettings.
        if (started != null) started.stop();
        // The connect-on-start switch holds back this session's start connect; the next test is a new start.
        App.consentEnabled = true;
    }

    private SettingFragment openSettings() throws Exception {
        if (started == null) started = StartedApp.start(app);
        return started.openSettings();
    }

    private View view(int id) {
        // Resolving through started.main on each call matters after recreation, when the earlier
        // activity is gone.
        return started.main.get().findViewById(id);
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("preference_setting", Context.MODE_PRIVATE);
    }

    private DashboardFragment dashboard() {
        // Valid only while the dashboard fills the container; otherwise the cast throws.
        return (DashboardFragment) started.main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void protocolChosenInSettingsIsTheOneTheDashboardConnectsAndStaysWhileConnected() throws Exception {
        openSettings();
        // The modeOne row stores protocol 1, and the dashboard then has shadowsocksRadio checked.
        // Connecting waits, for up to 120 settle rounds, until the shadowsocks service reports
        // Connected.
        view(R.id.modeOne).performClick();
        StartedApp.settle(2);
        assertEquals(1, App.instance.settingPreferences.getSelectedProtocol());
        assertTrue(checked(R.id.modeOne));
        assertFalse(checked(R.id.modeZero));

        started.openDrawerItem(R.id.navDashboard);
        assertTrue(checked(R.id.shadowsocksRadio));
        view(R.id.ctaView).performClick();
        assertTrue(StartedApp.settleUntil(() -> BaseService.INSTANCE.getBinder().getState() == BaseService.State.Connected.ordinal(), 120));
        assertTrue(StartedApp.settleUntil(() -> App.isConnected, 40));
        StartedApp.settle(4);

        // While connected the protocol cannot change: the tap is refused and the choice stays.
        openSettings();
        // While connected, the modeTwo tap is refused with a toast, and protocol 1 stays both
        // stored and checked.
        view(R.id.modeTwo).performClick();
        StartedApp.settle(1);
        assertEquals("Disconnect before select", ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.instance.settingPreferences.getSelectedProtocol());
        assertTrue(checked(R.id.modeOne));
        assertFalse(checked(R.id.modeTwo));

        started.openDrawerItem(R.id.navDashboard);
        view(R.id.disconnectButton).performClick();
        // The test waits for the service to report Stopped, so the next test does not start with a
        // live connection.
        assertTrue(StartedApp.settleUntil(() -> BaseService.INSTANCE.getBinder().getState() == BaseService.State.Stopped.ordinal(), 120));
        StartedApp.closeDialog();
    }

    @Test
    public void statusNotificationSwitchStartsAndStopsTheStatusService() throws Exception {
        openSettings();
        // Both service queues are drained, so only the switch's own start and stop are seen below.
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(app).getNextStoppedService() != null) { }

        // The secureDns row stores key_push_always and starts VpnStatusService; a second tap
        // clears it and stops that service.
        view(R.id.secureDns).performClick();
        StartedApp.settle(1);
        assertTrue(app.getSharedPreferences("preference_setting", Context.MODE_PRIVATE).getBoolean("key_push_always", false));
        assertTrue(App.instance.settingPreferences.isPushAlways());
        Intent startedService = shadowOf(app).getNextStartedService();
        assertNotNull(startedService);
        assertEquals(VpnStatusService.class.getName(), startedService.getComponent().getClassName());

        view(R.id.secureDns).performClick();
        StartedApp.settle(1);
        assertFalse(App.instance.settingPreferences.isPushAlways());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(VpnStatusService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de")
    public void englishInterfaceRecreatesTheMainScreenInEnglish() throws Exception {
        openSettings();
        assertEquals("de", started.main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The auto_connect row stores key_eng and recreates the main activity in English, with
        // SettingFragment still in the container.
        view(R.id.auto_connect).performClick();
        StartedApp.settle(2);

        assertTrue(settings().getBoolean("key_eng", false));
        NavigationActivity recreated = started.main.get();
        assertEquals("en", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingFragment);
    }

    @Test
    public void startOptionsAreStoredAndTheDashboardReadsThem() throws Exception {
        openSettings();
        // min_clients_server is on by default.
        assertTrue(checked(R.id.min_clients_server));

        // The tethering row stores key_start_vpn. Per the tearDown note, turning it on clears
        // App.consentEnabled for the current session.
        view(R.id.tethering).performClick();
        StartedApp.settle(1);
        assertTrue(settings().getBoolean("key_start_vpn", false));
        // Turned on now, it waits for the next start.
        assertFalse(App.consentEnabled);

        // ping_server and min_clients_server exclude each other: turning one on turns the other
        // off, both stored and shown. The reverse is checked at the end of the test.
        view(R.id.ping_server).performClick();
        StartedApp.settle(1);
        assertTrue(settings().getBoolean("key_ping_server", false));
        assertFalse(settings().getBoolean("key_find_min_clients_server", true));
        assertFalse(checked(R.id.min_clients_server));

        started.openDrawerItem(R.id.navDashboard);
        // The dashboard presenter's fields must mirror the three stored start options.
        DashboardPresenterImpl presenter = (DashboardPresenterImpl) dashboard().presenter;
        assertTrue(presenter.startVpnOnLaunch);
        assertTrue(presenter.pingServerOnStart);
        assertFalse(presenter.findMinClientsServer);

        openSettings();
        view(R.id.min_clients_server).performClick();
        StartedApp.settle(1);
        assertTrue(settings().getBoolean("key_find_min_clients_server", false));
        assertFalse(checked(R.id.ping_server));
    }

    @Test
    public void serverListOrderAndDisconnectNoticeFollowTheirSwitches() throws Exception {
        openSettings();
        // profiling, which is sort by ping, is on by default.
        assertTrue(checked(R.id.profiling));

        // Grouping by country and sorting by ping exclude each other.
        view(R.id.startOnBoot).performClick();
        StartedApp.settle(1);
        assertTrue(settings().getBoolean("key_group_by_coutry", false));
        assertFalse(settings().getBoolean("key_sort_by_ping", true));
        assertFalse(checked(R.id.profiling));

        // The filtering row turns key_disconnect_notify off, and VpnRefreshTimerNotification reads
        // the same flag.
        view(R.id.filtering).performClick();
        StartedApp.settle(1);
        assertFalse(settings().getBoolean("key_disconnect_notify", true));
        assertFalse(VpnRefreshTimerNotification.isDisconnectNotifyEnabled(app));

        // The server row opens the list, grouped by country now.
        view(R.id.servers).performClick();
        // Opening the list from settings marks the fragment fromSettings; waiting up to 80 rounds
        // lets all three rows bind.
        assertTrue(StartedApp.settleUntil(() -> view(R.id.server_list) != null && ((RecyclerView) view(R.id.server_list)).getChildCount() == 3, 80));
        RecyclerView list = (RecyclerView) view(R.id.server_list);
        ServerListFragment fragment = (ServerListFragment) started.main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment.fromSettings);
        assertEquals(app.getString(R.string.title_server_list), started.main.get().titleView.getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.server_name)).getText().toString());
        }
        assertEquals(List.of("Local Pro", "Local Free 2", "Local Free"), names);

        openSettings();
        // Turning sort by ping back on clears grouping, both stored and on the startOnBoot switch.
        view(R.id.profiling).performClick();
        StartedApp.settle(1);
        assertTrue(settings().getBoolean("key_sort_by_ping", false));
        assertFalse(settings().getBoolean("key_group_by_coutry", true));
        assertFalse(checked(R.id.startOnBoot));
    }

    @Test
    public void entriesOpenTheScreensTheyName() throws Exception {
        openSettings();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // The battery row must request exemption for this app through a "package:" data URI.
        view(R.id.batteryOptimization).performClick();
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // Always-on VPN is a system setting: a confirmation, then the system's VPN settings.
        view(R.id.alwaysOnVPN).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // button1 is the positive button of a platform AlertDialog. The alwaysOnVPN switch stays
        // unchecked because the setting itself lives in the system.
        dialog.findViewById(android.R.id.button1).performClick();
        StartedApp.settle(1);
        assertEquals("android.net.vpn.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(checked(R.id.alwaysOnVPN));

        // The suportOptimization row puts GpsMockFragment in the container and adds a back stack
        // entry named "GpsMock".
        view(R.id.suportOptimization).performClick();
        StartedApp.settle(2);
        assertTrue(started.main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof GpsMockFragment);
        assertEquals("GpsMock", started.main.get().getSupportFragmentManager().getBackStackEntryAt(0).getName());

        openSettings();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // The privacy options button starts PrivacySettingsActivity.
        view(R.id.button_privacy_options).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacySettingsActivity.class.getName(), next.getComponent().getClassName());
        // The user is busy in settings: the next start skips the app open ad.
        assertTrue(App.instance.settingPreferences.prefs.getBoolean("key_skip_app_open", false));
    }

    /** "Activation code", then "Enter code" in the dialog that opens where Play services are missing. */
    private AlertDialog openCodeEntry() {
        // The general row opens a CodeBuyDialog; its positive button opens the code entry, which
        // is the newest dialog returned.
        view(R.id.general).performClick();
        StartedApp.settle(1);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof CodeBuyDialog);
        ((AlertDialog) buy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartedApp.settle(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void activationCodeIsAskedForAndRefusedByTheLicenceServer() throws Exception {
        openSettings();
        // An empty submit only toasts code_empty.
        openCodeEntry().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartedApp.settle(1);
        assertEquals(app.getString(R.string.code_empty), ShadowToast.getTextOfLatestToast());

        AlertDialog entry = openCodeEntry();
        ((EditText) ((ViewGroup) entry.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("ABC123");
        // "ABC123" is sent, and the test waits up to 40 rounds for the licence server's refusal
        // toast, after which the status is still 0.
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StartedApp.settleUntil(() -> app.getString(R.string.code_activation_error).equals(ShadowToast.getTextOfLatestToast()), 40));
        assertEquals(0, started.main.get().repository.getSubscriptionStatus());
    }
}
