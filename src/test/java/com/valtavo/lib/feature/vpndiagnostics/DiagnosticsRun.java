package com.valtavo.lib.feature.vpndiagnostics;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.R;
import com.valtavo.lib.RunSetup;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.speedtest.standin.LocalTestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A run of the app for the diagnostics tests, as the start command has it: the local backend, the
 * test server stand-in set as the ad settings' test server (RunSetup), the launcher, the free
 * choice of the billing error and the main screen.
 */
final class DiagnosticsRun {
    final Application app = RuntimeEnvironment.getApplication();
    LocalApiServer server;
    LocalTestServer testServer;
    NavigationActivity main;
    private ActivityController<NavigationActivity> mainController;

    /** The stand-ins, before the app starts; the backend's data can be edited then. */
    DiagnosticsRun prepare() throws Exception {
        StartedApp.forgetBillingHelper();
        server = RunSetup.start(app);
        testServer = RunSetup.startTestServer(app);
        return this;
    }

    /** Changes the backend's data file (read afresh on every request). */
    void editData(Consumer<JsonObject> edit) throws Exception {
        RunSetup.editData(app, edit);
    }

    /** Sets the ad settings' test server. */
    void setTestServer(String hostAndPort) throws Exception {
        RunSetup.setInEachAdSettings(app, "testServer", new JsonPrimitive(hostAndPort));
    }

    /** From the launcher to the main screen. */
    NavigationActivity start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_pro_error_free).performClick();
        Intent[] next = new Intent[1];
        settleUntil(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            while (started != null && (started.getComponent() == null
                    || !NavigationActivity.class.getName().equals(started.getComponent().getClassName()))) {
                started = shadowOf(app).getNextStartedActivity();
            }
            if (started != null) next[0] = started;
            return next[0] != null;
        }, 10_000);
        mainController = Robolectric.buildActivity(NavigationActivity.class, next[0]).setup();
        main = mainController.get();
        settleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null, 5_000);
        return main;
    }

    /** The drawer's diagnostics item. */
    VpnDiagnosticsFragment openDiagnostics() throws Exception {
        main.findViewById(R.id.navDiagnostics).performClick();
        settleUntil(() -> current() instanceof VpnDiagnosticsFragment && current().getView() != null, 5_000);
        return (VpnDiagnosticsFragment) current();
    }

    androidx.fragment.app.Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void stop() {
        if (mainController != null) {
            try {
                mainController.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already gone.
            }
        }
        if (server != null) server.stop();
        if (testServer != null) testServer.stop();
        FirebaseApp.clearInstancesForTest();
        StartedApp.forgetBillingHelper();
    }

    /**
     * Runs the main looper (its clock moves on 100 ms a round) and the services the app starts while
     * the background work answers, until done holds; fails when it does not within maxMillis of real time.
     */
    static void settleUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            assertTrue("condition not reached in " + maxMillis + " ms", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RunSetup.runStartedServices(RuntimeEnvironment.getApplication());
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time of its clock. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first visible text view under root whose text contains the given text. */
    static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
