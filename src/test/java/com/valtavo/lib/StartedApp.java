package com.valtavo.lib;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.services.BillingClientHelper;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.dialog.ErrorProDialog;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.settings.SettingFragment;
import com.valtavo.lib.feature.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as a user starts it: the local backend (RunSetup), the launcher (splash), the
 * billing error dialog answered with "Continue with free version" (billing is unavailable here),
 * then the main screen (NavigationActivity with the dashboard) and its first dialog closed.
 */
public final class StartedApp {
    public final Application app;
    public final LocalApiServer server;
    public ActivityController<NavigationActivity> main;

    private StartedApp(Application app, LocalApiServer server) {
        this.app = app;
        this.server = server;
    }

    /** Backend and engines ready, the launcher not started yet. */
    public static StartedApp prepare(Application app) throws Exception {
        forgetBillingHelper();
        return new StartedApp(app, RunSetup.start(app));
    }

    /** Through the splash to the main screen. */
    public static StartedApp start(Application app) throws Exception {
        StartedApp started = prepare(app);
        started.openMainScreen();
        return started;
    }

    public NavigationActivity openMainScreen() {
        Dialog before = ShadowDialog.getLatestDialog();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(settleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ErrorProDialog, 160));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pro_error_free).performClick();
        Intent[] next = new Intent[1];
        assertTrue(settleUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(NavigationActivity.class.getName()))) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent != null) next[0] = intent;
            return next[0] != null;
        }, 160));
        // The splash has finished: Android destroys it.
        splash.pause().stop().destroy();
        main = Robolectric.buildActivity(NavigationActivity.class, next[0]).setup();
        settle(6);
        closeDialog();
        return main.get();
    }

    /** Taps a drawer item (by id) as the user does: the menu button, then the item. */
    public void openDrawerItem(int id) {
        NavigationActivity activity = main.get();
        activity.findViewById(R.id.menuButton).performClick();
        settle(1);
        activity.findViewById(id).performClick();
        settle(4);
        closeDialog();
    }

    /** Opens settings from the drawer and returns the fragment it shows. */
    public SettingFragment openSettings() {
        openDrawerItem(R.id.navSettings);
        Fragment shown = main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SettingFragment);
        return (SettingFragment) shown;
    }

    /** Closes the dialog on screen, if any, with its positive button. */
    public static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View ok = dialog.findViewById(android.R.id.button1);
            if (ok != null) ok.performClick();
            else dialog.dismiss();
            settle(1);
        }
    }

    public void stop() {
        if (main != null) {
            try {
                main.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        server.stop();
        FirebaseApp.clearInstancesForTest();
        forgetBillingHelper();
    }

    /** Runs the main looper for rounds of half a second, letting background answers come back. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Settles in steps of a quarter second until the condition holds, at most the given steps (each
     * also waits 50 ms of real time for background work); returns whether it holds.
     */
    public static boolean settleUntil(BooleanSupplier condition, int maxSteps) {
        for (int i = 0; i < maxSteps; i++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * The billing helper is one per process and holds the application it was made with: each
     * test's application gets its own.
     */
    public static void forgetBillingHelper() {
        try {
            Field field = BillingClientHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            BillingClientHelper old = (BillingClientHelper) field.get(null);
            if (old != null) old.billingClient.endConnection();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
