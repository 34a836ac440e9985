/*
 * Tests how the splash screen behaves when the API does not answer. This covers the checking
 * dialog, the retryable and total failure dialogs, emergency mode over a shadowsocks tunnel,
 * manual activation entry, and ConnectionDiagnosticManager run on its own. Most tests start the
 * local API with RunSetup and then stop it. They rewrite the reserve urls and emergency profile in
 * remote_config.json and the stored preferences before they build the splash. HeldNetwork is
 * installed before each test; its held url keeps requests open until release, which lets a test
 * see the checking dialog before the outcome is decided. Background HTTP replies and the paused
 * main looper meet through settle and settleUntil. tearDown stops the shadowsocks service, runs
 * its posted work, restores the network and stops any reserve server.
 */
package com.valtavo.lib.troubleshooting;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.Profile;
import com.google.firebase.FirebaseApp;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.R;
import com.valtavo.lib.RunSetup;
import com.valtavo.lib.dialog.DiagnosticTotalFailureDialog;
import com.valtavo.lib.dialog.ErrorProDialog;
import com.valtavo.lib.dialog.ManualActivationDialog;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.feature.splash.SplashProDialogListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash cannot reach the API (it points at a closed local port): the connection check, its
 * dialogs, and emergency mode. Every other host is held or refused by {@link HeldNetwork}.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTroubleshootingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HeldNetwork network;
    /**
     * Set only by tests that start a server of their own; tearDown stops it when present.
     */
    private LocalApiServer reserve;

    @Before
    public void setUp() throws Exception {
        // Created before each test so its proxy selector is in place before the splash opens any
        // connection.
        network = new HeldNetwork();
    }

    @After
    public void tearDown() throws Exception {
        Core.INSTANCE.stopService();
        // Lets the work posted by stopService run before the network it may still use is closed.
        shadowOf(Looper.getMainLooper()).idle();
        network.close();
        if (reserve != null) reserve.stop();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void unreachableServersShowTheCheckThenARetryableFailureAndTheRetryEndsInTotalFailure() throws Exception {
        // Holding before the splash starts keeps the first check waiting on the held url, so the
        // checking dialog stays up long enough to be seen.
        network.hold();
        SplashActivity splash = startSplashWithApiDown(true, network.heldUrl());
        FragmentManager fm = splash.getSupportFragmentManager();
        settleUntil(() -> shown(fm, "DiagnosticCheckingDialog"));
        // Releasing fails the held request; with every reserve url failed, the first attempt ends
        // in the retryable dialog.
        network.release();
        settleUntil(() -> shown(fm, "DiagnosticFailedRetryableDialog"));
        assertFalse(shown(fm, "DiagnosticCheckingDialog"));

        // Held again before the retry so that the second check can also be caught while it is
        // checking.
        network.hold();
        fm.findFragmentByTag("DiagnosticFailedRetryableDialog").requireView().findViewById(R.id.btnRetry).performClick();
        settleUntil(() -> shown(fm, "DiagnosticCheckingDialog"));
        assertFalse(shown(fm, "DiagnosticFailedRetryableDialog"));
        network.release();
        settleUntil(() -> shown(fm, "DiagnosticTotalFailureDialog"));
        assertFalse(shown(fm, "DiagnosticCheckingDialog"));
        // Its button restarts the app (and ends the process), so it is not tapped here.
        DiagnosticTotalFailureDialog total = (DiagnosticTotalFailureDialog) fm.findFragmentByTag("DiagnosticTotalFailureDialog");
        // Only the listener type is checked, because tapping the button would end the process.
        assertTrue(total.getListener() instanceof TotalFailureListener);
    }

    @Test
    public void emergencyConnectionComesUpAndTheSplashGoesOnToTheMainScreenWhichSeesItAndStopsIt() throws Exception {
        SplashActivity splash = startSplashWithApiDown(true);

        // emergencyHelper stays null until the splash turns to emergency mode, so the null check
        // must come first.
        settleUntil(() -> splash.emergencyHelper != null && splash.emergencyHelper.getState() == EmergencyMode.State.CONNECTED);
        // The binder reports its state as an int, so it is compared with the enum's ordinal.
        assertEquals(BaseService.State.Connected.ordinal(), BaseService.INSTANCE.getBinder().getState());
        Profile profile = Core.INSTANCE.getCurrentProfile();
        assertEquals("Emergency mode", profile.getName());
        assertEquals("127.0.0.1", profile.getHost());
        // Per-app proxying with the app's own package as the only entry sends just this app's
        // traffic through the emergency tunnel.
        assertTrue(profile.getProxyApps());
        assertEquals(app.getPackageName(), profile.getIndividual());
        // Connected: the settings are loaded again, on the API url the emergency tunnel reaches.
        assertEquals("https://api.service.example/api/", new Preferences(app).getLastUrl());
        settleUntil(() -> splash.stepStatus.containsKey(SplashActivity.PreparingSteps.SETTING));

        // Billing is unavailable here: the user goes on with the free version.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that are already dismissed, hence the isShowing
            // check.
            if (dialog instanceof ErrorProDialog && dialog.isShowing()) dialog.findViewById(R.id.btn_pro_error_free).performClick();
        }
        // A one-element array lets the lambda below hand the matching intent back out.
        Intent[] next = new Intent[1];
        settleUntil(() -> (next[0] = nextActivity(NavigationActivity.class)) != null);
        // The main screen sees the emergency mode running; its dashboard, which gets no servers
        // here, resets and stops every VPN, the emergency one included.
        ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class, next[0]).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked right after create, before resume lets the dashboard stop the tunnel.
        assertTrue(main.get().isEmergencyRunning());
        assertTrue(main.get().isEmergencyModeActive());
        main.start().resume().visible();
        settleUntil(() -> !main.get().isEmergencyModeActive());
        assertFalse(main.get().isEmergencyRunning());
        assertEquals(BaseService.State.Stopped.ordinal(), BaseService.INSTANCE.getBinder().getState());
    }

    @Test
    public void aReserveAnsweringInTimeEndsTheCheckWithoutEmergencyMode() throws Exception {
        // A reserve server with its own data file, separate from the API that RunSetup starts and
        // stops.
        reserve = new LocalApiServer(new File(app.getFilesDir(), "reserve.json"));
        network.hold();
        // The reserve that answers comes first and the held url after it, so the check can end
        // while the held request is still pending.
        SplashActivity splash = startSplashWithApiDown(true, reserve.getBaseUrl(), network.heldUrl());
        FragmentManager fm = splash.getSupportFragmentManager();

        settleUntil(() -> shown(fm, "DiagnosticCheckingDialog"));
        network.release();
        settleUntil(() -> splash.diagnosticFinished);
        // Twenty more rounds (about 2 s of looper time) let late replies arrive, so the assertions
        // below would catch a dialog that reappears.
        settle(20);
        assertFalse(splash.diagnostic.pingLatencies.isEmpty());
        assertFalse(shown(fm, "DiagnosticCheckingDialog"));
        assertFalse(shown(fm, "DiagnosticFailedRetryableDialog"));
        assertNull(splash.emergencyHelper);
    }

    @Test
    public void withoutAnEmergencyConfigTheManualEntryOpens() throws Exception {
        // Without the emergency profile in the remote config, the splash has to fall back to
        // manual entry.
        SplashActivity splash = startSplashWithApiDown(false);

        settleUntil(() -> splash.emergencyHelper != null);
        assertEquals(EmergencyMode.State.MANUAL_ENTERING, splash.emergencyHelper.getState());
        settleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ManualActivationDialog && dialog.isShowing()) return true;
            }
            return false;
        });
        assertEquals(BaseService.State.Stopped.ordinal(), BaseService.INSTANCE.getBinder().getState());
    }

    /**
     * A check of its own on a splash that reaches the API: the stored reserve url is a closed
     * port, and only the remote config names one that answers.
     */
    @Test
    public void reservesThatDoNotAnswerMakeTheCheckTryTheRemoteConfigsUrls() throws Exception {
        // This time the API stays up, so the splash goes on normally and the check below runs
        // beside it.
        reserve = RunSetup.start(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the CONFIG step before the config file is read and rewritten below.
        settleUntil(() -> splash.stepStatus.containsKey(SplashActivity.PreparingSteps.CONFIG));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is bound to 0, read, and then closed as try-with-resources ends, so nothing
            // listens on it when the check tries it.
            closed = socket.getLocalPort();
        }
        File file = new File(app.getFilesDir(), "remote_config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // reserve_urls holds JSON as a string, of the form {"urls":["<url>"]}, and it is rewritten
        // in that form.
        config.put("reserve_urls", new JSONObject().put("urls", new JSONArray().put(reserve.getBaseUrl())).toString());
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        ConnectionDiagnosticManager check = new ConnectionDiagnosticManager(splash,
                new JSONObject().put("urls", new JSONArray().put("http://127.0.0.1:" + closed + "/")).toString(), splash.repository);

        check.runConnectionCheck();
        settleUntil(() -> check.getState() != DiagnosticState.PROCESSING);
        assertEquals(DiagnosticState.SUCCESS, check.getState());
        // Only the remote config's url answered, so it is the only key with a latency; the closed
        // port got none.
        assertEquals(Collections.singleton(reserve.getBaseUrl()), check.pingLatencies.keySet());
    }

    /** A reserve answers at once; the fixed targets' replies after it do not tell the outcome again. */
    @Test
    public void theOutcomeOfACheckIsToldOnceThoughTheFixedTargetsReplyAfterIt() throws Exception {
        reserve = RunSetup.start(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ConnectionDiagnosticManager check = new ConnectionDiagnosticManager(splash,
                new JSONObject().put("urls", new JSONArray().put(reserve.getBaseUrl())).toString(), splash.repository);
        // A one-element array so the listener's lambda can count the outcomes.
        int[] outcomes = new int[1];
        // As on a second try of the splash: an answering target makes it load the settings again,
        // here counted instead.
        splash.diagnostic = check;
        // retryCount 1 makes the listener act as it does on a second try, and an answering target
        // makes it run the given Runnable.
        splash.retryCount = 1;
        check.setCompletionListener(new SplashProDialogListener(splash, (Runnable) () -> outcomes[0]++));

        check.runConnectionCheck();
        settleUntil(() -> check.getState() != DiagnosticState.PROCESSING);
        // Gives the fixed targets time to reply after the outcome, so a second report would be
        // counted.
        settle(20);
        assertEquals(DiagnosticState.SUCCESS, check.getState());
        // Exactly one outcome, although several targets replied.
        assertEquals(1, outcomes[0]);
    }

    /**
     * The API at a closed local port, as after LocalApiServer.setUp(app).stop(). The remote config
     * names the reserve urls (the dead API url and, when given, another one), as an earlier start
     * stored them, and carries the emergency profile only when asked.
     */
    private SplashActivity startSplashWithApiDown(boolean emergencyConfig, String... extraReserveUrls) throws Exception {
        LocalApiServer api = RunSetup.start(app);
        // Stopping the freshly started API leaves the url stored in the settings pointing at a
        // port that no longer answers.
        api.stop();
        File file = new File(app.getFilesDir(), "remote_config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject urls = new JSONObject(config.getString("reserve_urls"));
        // Extra urls are appended after the stored ones, keeping the order in which the check
        // receives them.
        for (String url : extraReserveUrls) urls.getJSONArray("urls").put(url);
        config.put("reserve_urls", urls.toString());
        if (!emergencyConfig) config.remove("emergency_config");
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the splash built on the next line already sees the
        // reserve urls.
        new Preferences(app).sharedPreferences.edit().putString("key_reserve_urls", urls.toString()).commit();
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static boolean shown(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        // A dialog counts as shown only when its fragment is added and its Dialog exists and is
        // showing; a dismissed fragment left in the manager fails this.
        return fragment instanceof DialogFragment && fragment.isAdded()
                && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing();
    }

    private Intent nextActivity(Class<?> type) {
        // Each started activity is consumed as it is read, so intents that do not match are
        // dropped for later calls too.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    /** Runs the main looper (100 ms at a time) while background replies come back, until the condition holds. */
    private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms looper time, about 30 s, before the test fails.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            settle(1);
        }
        fail("condition not reached");
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives network threads time to post their replies before the
            // next idle.
            Thread.sleep(10);
        }
    }
}
