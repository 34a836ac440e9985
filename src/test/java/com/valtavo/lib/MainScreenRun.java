package com.valtavo.lib;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.wg.WireGuardVpnService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard reached from the app's start (StartedApp), with what the connection tests need on
 * top: the backend's data edited before the start, the services the app starts run as Android
 * would (RunSetup.runStartedServices), and the dashboard's views read by id.
 */
public final class MainScreenRun {
    public final Application app;
    public final StartedApp started;
    public NavigationActivity activity;

    private MainScreenRun(Application app, StartedApp started) {
        this.app = app;
        this.started = started;
    }

    /** Starts the run with the data file as it ships. */
    public static MainScreenRun start(Application app) throws Exception {
        return start(app, data -> { });
    }

    /**
     * Starts the run after editing the backend's data file (the app's files dir copy, which the
     * backend and the document store stand-in read afresh on every request).
     */
    public static MainScreenRun start(Application app, Consumer<JsonObject> dataEdit) throws Exception {
        RunSetup.freshProcess();
        MainScreenRun run = new MainScreenRun(app, StartedApp.prepare(app));
        run.editData(dataEdit);
        run.activity = run.started.openMainScreen();
        run.settleUntil(() -> run.dashboard() != null && run.text(R.id.serverNameText).length() > 0);
        return run;
    }

    public void editData(Consumer<JsonObject> edit) throws Exception {
        RunSetup.editData(app, edit);
    }

    /** Ends a connection left open and stops what the run started; call from @After. */
    public void stop() {
        try {
            if (dashboard() != null && connectedShown()) {
                tap(R.id.disconnectButton);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.closeAppExit) != null) {
                    dialog.findViewById(R.id.closeAppExit).performClick();
                }
                settleUntil(this::idleShown);
            }
            if (WireGuardVpnService.Companion.getInstance() != null) {
                app.stopService(new Intent(app, WireGuardVpnService.class));
                idle(Duration.ofSeconds(1));
            }
        } finally {
            started.stop();
        }
    }

    public DashboardFragment dashboard() {
        return activity != null && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment
                ? (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container) : null;
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public String text(int id) {
        View view = view(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    public boolean shown(int id) {
        View view = view(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The dashboard's connected layout: the Connected status with the disconnect button. */
    public boolean connectedShown() {
        return shown(R.id.disconnectButton) && !shown(R.id.ctaView) && text(R.id.statusText).equals(app.getString(R.string.connected));
    }

    /** The dashboard's idle layout: the connect button back, nothing connected. */
    public boolean idleShown() {
        return shown(R.id.ctaView) && !shown(R.id.disconnectButton) && !App.isConnected;
    }

    public void tap(int id) {
        view(id).performClick();
    }

    /** Dialogs shown so far that are still on screen, latest last. */
    public List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) open.add(dialog);
        return open;
    }

    /** Opens the NavigationActivity the app started (as Android does, a new instance), if any. */
    public NavigationActivity openStartedMainScreen() {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(NavigationActivity.class.getName())) {
                activity = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the main looper in steps of 200 ms (fake time) until the condition holds, for at most 300
     * steps; background threads (the backend's answers, the engines' threads) get 50 ms of real time
     * after each step. Returns the condition.
     */
    public boolean settleUntil(BooleanSupplier condition) {
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            idle(Duration.ofMillis(200));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given fake time (the app's timers run meanwhile). */
    public void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        RunSetup.runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
