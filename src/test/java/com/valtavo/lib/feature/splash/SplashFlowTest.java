/*
 * Robolectric tests that drive SplashActivity through its start steps and check its per-step
 * stepStatus, its diagnostic and the dialogs it shows. Each test either starts the local backend
 * through RunSetup and leaves it running, or starts and stops it at once and seeds cached
 * AdSettings so that the app has to work from the cache. Replies arrive on background threads, so
 * settle alternates advancing the paused main looper with short real sleeps. tearDown stops any
 * running backend and clears the FirebaseApp instances so that the next test's startup begins
 * fresh.
 */
package com.valtavo.lib.feature.splash;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.RunSetup;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.dialog.ErrorProDialog;
import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.naviagation.UpdateAppDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null whenever no backend is running; tearDown relies on that to skip stopping it.
     */
    private LocalApiServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    private SplashActivity startSplash() throws InterruptedException {
        // setup() runs create, start and resume, so the splash has already launched its work
        // before settle lets the replies land.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        return splash;
    }

    /** Runs the main looper while background work (HTTP to the local backend) comes back. */
    private static void settle() throws InterruptedException {
        // Forty rounds move the looper clock 20 s in all and sleep at least 1 s of real time,
        // which gives the HTTP threads time to post back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
        }
    }

    /** The API answers nothing: it points at a closed local port; the given settings are cached. */
    private void cacheSettingsWithApiDown(String settingsJson) throws Exception {
        server = RunSetup.start(app);
        server.stop();
        // Nulling the field keeps tearDown from stopping the already stopped server a second time.
        server = null;
        new SettingPreferences(app, new Gson()).saveAdSettings(new Gson().fromJson(settingsJson, AdSettings.class));
    }

    @Test
    public void billingUnavailableTakesProErrorPathAndFreeChoiceEndsOnDashboard() throws Exception {
        server = RunSetup.start(app);
        SplashActivity splash = startSplash();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ErrorProDialog);
        // The billing step stays undecided (null) while the error dialog waits for a choice.
        // Picking the free option records FALSE and lets the settings step complete.
        assertNull(splash.stepStatus.get(SplashActivity.PreparingSteps.BILLING));
        dialog.findViewById(R.id.btn_pro_error_free).performClick();
        settle();
        assertEquals(Boolean.FALSE, splash.stepStatus.get(SplashActivity.PreparingSteps.BILLING));
        assertEquals(Boolean.TRUE, splash.stepStatus.get(SplashActivity.PreparingSteps.SETTING));

        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
    }

    @Test
    public void adSettingsErrorFallsBackToCachedSettings() throws Exception {
        cacheSettingsWithApiDown("{\"minVersion\":\"1.0.0\"}");
        SplashActivity splash = startSplash();

        // SETTING reaches TRUE with the API down, which shows that the cached settings were used,
        // and no diagnostic is recorded for the failed call.
        assertEquals(Boolean.TRUE, splash.stepStatus.get(SplashActivity.PreparingSteps.SETTING));
        assertNull(splash.diagnostic);
    }

    @Test
    public void appVersionBelowMinimumShowsUpdateDialog() throws Exception {
        // With minVersion 1.9.0 the flow stops at the update dialog, so SETTING is never marked
        // done.
        cacheSettingsWithApiDown("{\"minVersion\":\"1.9.0\",\"strict_u\":0}");
        SplashActivity splash = startSplash();

        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) shown |= dialog instanceof UpdateAppDialog;
        assertTrue(shown);
        assertNull(splash.stepStatus.get(SplashActivity.PreparingSteps.SETTING));
    }

    @Test
    public void newerMajorVersionWithALowerMinorIsNotAskedToUpdate() throws Exception {
        // With minVersion 0.9.0 the running version must count as newer, so no update dialog
        // appears and SETTING completes even with strict_u set.
        cacheSettingsWithApiDown("{\"minVersion\":\"0.9.0\",\"strict_u\":1}");
        SplashActivity splash = startSplash();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof UpdateAppDialog);
        assertEquals(Boolean.TRUE, splash.stepStatus.get(SplashActivity.PreparingSteps.SETTING));
    }

    @Test
    public void splashLeftBrieflyWhileLoadingStillLoadsTheServers() throws Exception {
        server = RunSetup.start(app);
        // The background work waits until the user is back, as on a slow network.
        CountDownLatch back = new CountDownLatch(1);
        ExecutorService pool = Executors.newCachedThreadPool();
        // Every io-scheduler task is handed to the pool and blocks on the latch, so no background
        // reply can reach the activity until the test releases it after the pause, stop, restart
        // and resume cycle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(command -> pool.execute(() -> {
            try {
                back.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            command.run();
        })));
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            splash.pause().stop();
            splash.restart().resume();
            back.countDown();
            settle();

            // IMAGE turning TRUE shows that work started before the activity was stopped still
            // completes after it resumes.
            assertEquals(Boolean.TRUE, splash.get().stepStatus.get(SplashActivity.PreparingSteps.IMAGE));
        } finally {
            // Resetting the handler restores the default io scheduler, so later tests do not
            // inherit the blocking executor.
            RxJavaPlugins.setIoSchedulerHandler(null);
            pool.shutdown();
        }
    }
}
