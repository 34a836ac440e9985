package com.wg;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtavo.lib.MainScreenRun;
import com.valtavo.lib.R;
import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A free user's timed WireGuard session, started from the dashboard: the refresh notification
 * shortly before its end with its two actions, and the end of the session. The service measures
 * the session's end on the wall clock, which does not move with Robolectric's looper, and ends it
 * when its CountDownTimer (on the looper's clock) finishes: each test puts the end just under 5
 * minutes ahead, as it stands near the end of the hour, then moves the looper's clock on.
 */
@RunWith(RobolectricTestRunner.class)
public class WireGuardSessionTest {
    private static final int REFRESH_NOTIFICATION_ID = 116;
    private MainScreenRun run;

    @After
    public void tearDown() {
        if (run != null) run.stop();
    }

    private void connectNearTheEnd() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        run.tap(R.id.wireGuardRadio);
        run.idle(Duration.ofSeconds(2));
        run.tap(R.id.ctaView);
        assertTrue(run.settleUntil(run::connectedShown));
        WireGuardVpnService service = WireGuardVpnService.Companion.getInstance();
        service.setSessionEndMs(System.currentTimeMillis() + 298_000L);
        service.scheduleSessionTimer();
        assertTrue(run.settleUntil(() -> run.text(R.id.timerText).startsWith("0: 04 : ") && refreshNotification() != null));
    }

    private Notification refreshNotification() {
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(REFRESH_NOTIFICATION_ID);
    }

    @Test
    public void refreshNoticeBeforeTheEndAndTheSessionEndsAtItsEnd() throws Exception {
        connectNearTheEnd();
        Notification notice = refreshNotification();
        assertNotNull("refresh notice with 4 minutes left", notice);
        assertEquals(2, notice.actions.length);

        notice.actions[1].actionIntent.send();
        run.idle(Duration.ofSeconds(1));
        assertNull("dismissed", refreshNotification());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(240));
        run.idle(Duration.ofSeconds(1));
        assertTrue(run.connectedShown());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertTrue("session over", run.settleUntil(() -> run.idleShown() && WireGuardVpnService.Companion.getInstance() == null));
        assertEquals(Tunnel.State.DOWN, WireGuardVpnService.Companion.getTunnelState());
    }

    @Test
    public void refreshActionReconnectsForAFreshHour() throws Exception {
        connectNearTheEnd();
        refreshNotification().actions[0].actionIntent.send();
        run.idle(Duration.ofMillis(500));
        assertEquals("action_refresh_timer", run.openStartedMainScreen().getIntent().getAction());

        assertTrue(run.settleUntil(() -> run.connectedShown() && run.text(R.id.timerText).startsWith("0: 59")));
        assertEquals(Tunnel.State.UP, WireGuardVpnService.Companion.getTunnelState());
        assertNull(refreshNotification());
    }

    @Test
    public void tunnelThatCannotComeUpStopsTheServiceAndTheDashboardGoesIdle() throws Exception {
        run = MainScreenRun.start(RuntimeEnvironment.getApplication());
        run.tap(R.id.wireGuardRadio);
        run.idle(Duration.ofSeconds(2));
        run.tap(R.id.ctaView);
        // The dashboard asks for the service; before it starts, another VPN app takes the permission.
        for (int step = 0; step < 300 && !wireGuardStartAsked(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(40);
        }
        assertTrue(wireGuardStartAsked());
        ShadowVpnService.setPrepareResult(new Intent());

        assertTrue(run.settleUntil(() -> WireGuardVpnService.Companion.getInstance() == null && run.idleShown()));
        assertEquals(Tunnel.State.DOWN, WireGuardVpnService.Companion.getTunnelState());
    }

    private boolean wireGuardStartAsked() {
        return shadowOf(run.app).getAllStartedServices().stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(WireGuardVpnService.class.getName()));
    }
}
