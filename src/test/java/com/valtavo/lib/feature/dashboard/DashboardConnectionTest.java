/*
 * Drives the main screen from the app's start through MainScreenRun, once for each engine: OpenVPN
 * by default, Shadowsocks and WireGuard after choosing them on the settings screen. connect() and
 * disconnect() check what the dashboard shows, and each test then checks the engine's own state,
 * because a screen can show idle while the engine is still running. Further cases check that
 * leaving the dashboard right after connecting keeps the tunnel, that pausing and resuming adds no
 * listener to the shared status stream, and that an unparsable WireGuard config ends idle.
 * tearDown stops the run even after a failed assertion.
 */
package com.valtavo.lib.feature.dashboard;

import com.github.shadowsocks.bg.BaseService;
import com.google.gson.JsonObject;
import com.valtavo.lib.App;
import com.valtavo.lib.MainScreenRun;
import com.valtavo.lib.R;
import com.valtavo.lib.VpnStatusProvider;
import com.wg.WireGuardVpnService;
import com.wireguard.android.backend.Tunnel;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import io.reactivex.subjects.PublishSubject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The dashboard's main job from the app's start: connect over each back end with the protocol
 * chosen on the dashboard, show the connected state with the server, then disconnect back to idle.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardConnectionTest {
    private MainScreenRun run;

    @After
    public void tearDown() {
        if (run != null) run.stop();
    }

    /** Chooses the protocol on the settings screen (its row by id), then back to the dashboard. */
    private void chooseProtocol(int settingsRow) {
        // Order matters: open settings, tap the row, give the choice a second to settle, then
        // return and wait for the server name as the sign that the dashboard is back.
        run.started.openDrawerItem(R.id.navSettings);
        run.tap(settingsRow);
        run.idle(Duration.ofSeconds(1));
        run.started.openDrawerItem(R.id.navDashboard);
        assertTrue(run.settleUntil(() -> run.dashboard() != null && run.text(R.id.serverNameText).length() > 0));
    }

    private void connect() {
        run.tap(R.id.ctaView);
        assertTrue("connected state shown", run.settleUntil(run::connectedShown));
        // Name and address come from the local run data; the ": " is part of the label's text.
        assertEquals("Local Free", run.text(R.id.serverNameText));
        assertEquals(": 127.0.0.1", run.text(R.id.ipText));
        // "0: 59" means the free session's hour has started counting down.
        assertTrue("session timer shown", run.shown(R.id.timerText) && run.settleUntil(() -> run.text(R.id.timerText).startsWith("0: 59")));
    }

    private void disconnect() {
        run.tap(R.id.disconnectButton);
        assertTrue("idle state shown", run.settleUntil(run::idleShown));
    }

    @Test
    public void openVpnConnectsAndDisconnects() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        connect();
        // OpenVPN's last level is a static in the engine, read directly rather than through the
        // screen.
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);

        disconnect();
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
    }

    @Test
    public void shadowsocksConnectsAndDisconnects() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        chooseProtocol(R.id.modeOne);
        connect();
        // The binder reports its state as an int, so it is compared with the enum's ordinal.
        assertEquals(BaseService.State.Connected.ordinal(), BaseService.INSTANCE.getBinder().getState());

        disconnect();
        // The service can reach Stopped after the idle screen appears, so this waits instead of
        // asserting at once.
        assertTrue(run.settleUntil(() -> BaseService.State.Stopped.ordinal() == BaseService.INSTANCE.getBinder().getState()));
    }

    @Test
    public void wireGuardConnectsAndDisconnects() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        chooseProtocol(R.id.modeTwo);
        connect();
        assertEquals(Tunnel.State.UP, WireGuardVpnService.Companion.getTunnelState());

        disconnect();
        // The service instance is cleared once it has stopped, and the tunnel must then be down.
        assertTrue("service stopped", run.settleUntil(() -> WireGuardVpnService.Companion.getInstance() == null));
        assertEquals(Tunnel.State.DOWN, WireGuardVpnService.Companion.getTunnelState());
    }

    @Test
    public void leavingTheDashboardRightAfterConnectingKeepsTheConnection() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        run.tap(R.id.ctaView);
        assertTrue(run.settleUntil(run::connectedShown));
        // Within the 1.5 s after the first connection, before its ads are loaded.
        run.started.openDrawerItem(R.id.navSettings);
        // Three seconds is longer than the 1.5 s window, so work started by the connection runs
        // while the dashboard is away.
        run.idle(Duration.ofSeconds(3));
        run.started.openDrawerItem(R.id.navDashboard);
        assertTrue(run.settleUntil(run::connectedShown));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);
    }

    @Test
    public void dashboardPausedAndResumedListensForTheVpnStatusOnce() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        // Baseline after start; any listener a resume failed to remove would add to it.
        int listeners = statusListeners();
        // Two pause and resume rounds, each given time to settle, so a leak shows as a larger
        // count.
        for (int i = 0; i < 2; i++) {
            run.started.main.pause();
            run.started.main.resume();
            run.idle(Duration.ofSeconds(2));
        }
        assertEquals(listeners, statusListeners());
    }

    // The subscribers of the VPN status stream, which has no public count.
    private static int statusListeners() throws Exception {
        // Reflects into PublishSubject's private subscribers field, an AtomicReference to an array
        // whose length is the listener count; a change to that RxJava field would break this
        // helper.
        Field subscribers = PublishSubject.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        return ((Object[]) ((AtomicReference<?>) subscribers.get(VpnStatusProvider.statusEvents)).get()).length;
    }

    @Test
    public void badWireGuardConfigEndsIdleWithNoTunnel() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication(), data -> {
            JsonObject server = data.getAsJsonObject("wg_servers").getAsJsonObject("127.0.0.1");
            server.addProperty("config", "[Interface]\nPrivateKey = not-a-key\n");
        });
        chooseProtocol(R.id.modeTwo);
        run.tap(R.id.ctaView);
        // Its result is not asserted; it only gives the service time to be started.
        run.settleUntil(() -> WireGuardVpnService.Companion.getInstance() != null);
        // The service was started with the config, could not parse it and stopped itself.
        assertTrue(run.settleUntil(() -> WireGuardVpnService.Companion.getInstance() == null
                && run.idleShown() && !run.connectedShown()));
        // Five more seconds must pass without a reconnect: still idle, tunnel down and
        // App.isConnected false.
        run.idle(Duration.ofSeconds(5));
        assertTrue(run.idleShown());
        assertEquals(Tunnel.State.DOWN, WireGuardVpnService.Companion.getTunnelState());
        assertFalse(App.isConnected);
    }
}
