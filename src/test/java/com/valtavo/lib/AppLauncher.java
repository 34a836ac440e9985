package com.valtavo.lib;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would: App from the manifest, then the launcher
 * activity, with the main looper run so the startup flow goes on. Prints the screen (and any
 * dialog) after the start and after each tap named in the system property "taps" (comma-separated
 * texts or resource names), and writes a PNG of each screen under target/screens/. A tap of the
 * form name=text types the text into that field; "Allow" answers the app's last permission request
 * as a user who allows it.
 * Run with: mvn -q test-compile exec:exec -Dtaps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {
    private final List<Activity> resumed = new ArrayList<>();
    private int screen;
    private ShadowActivity.PermissionsRequest answeredRequest;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { resumed.remove(a); resumed.add(a); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { resumed.remove(a); }
        });
        com.valtavo.backend.LocalApiServer api = RunSetup.start(app);
        // API_DOWN=1 in the environment: the API is unreachable (a closed local port), as issue runs need.
        if (System.getenv("API_DOWN") != null) api.stop();
        RunSetup.startTestServer(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        settle(app);
        show();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            int eq = tap.indexOf('=');
            if (eq > 0 && find(tap.substring(0, eq).trim()) instanceof TextView) {
                System.out.println("== type \"" + tap.substring(eq + 1) + "\" into " + tap.substring(0, eq).trim());
                ((TextView) find(tap.substring(0, eq).trim())).setText(tap.substring(eq + 1));
                settle(app);
                show();
                continue;
            }
            if ("Allow".equals(tap.trim()) && allowPermissions()) {
                settle(app);
                show();
                continue;
            }
            View target = find(tap.trim());
            if (target == null) {
                System.out.println("== no view \"" + tap.trim() + "\" on screen");
                continue;
            }
            System.out.println("== tap \"" + tap.trim() + "\"");
            target.performClick();
            settle(app);
            show();
        }
    }

    /** Runs the main looper for a while and opens the activities (and services) that were started meanwhile. */
    private void settle(Application app) {
        for (int round = 0; round < 30; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            RunSetup.runStartedServices(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    Robolectric.buildActivity(type, next).setup();
                } catch (ClassNotFoundException | NullPointerException e) {
                    System.out.println("== not opened here (no activity of the app): " + next);
                }
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** Grants the permissions of the top activity's last request not answered yet and tells it so. */
    private boolean allowPermissions() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answeredRequest) return false;
        answeredRequest = request;
        System.out.println("== allow " + String.join(", ", request.requestedPermissions));
        shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private Activity top() {
        for (int i = resumed.size() - 1; i >= 0; i--) {
            if (!resumed.get(i).isFinishing()) return resumed.get(i);
        }
        return resumed.isEmpty() ? null : resumed.get(resumed.size() - 1);
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(String name) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), name) : null;
        Activity top = top();
        return found != null || top == null ? found : find(top.getWindow().getDecorView(), name);
    }

    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return clickable(view);
        if (view.getId() != View.NO_ID) {
            try {
                if (name.equals(view.getResources().getResourceEntryName(view.getId()))) return clickable(view);
            } catch (Exception ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), name);
                if (child != null) return child;
            }
        }
        return null;
    }

    private View clickable(View view) {
        View v = view;
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v != null && v.isClickable() ? v : view;
    }

    private void show() throws Exception {
        Activity top = top();
        System.out.println("== screen: " + (top == null ? "(none)" : top.getClass().getName()));
        if (top != null) print(top.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog: " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = dialog != null ? dialog.getWindow().getDecorView() : top == null ? null : top.getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            if (dialog != null && top != null) top.getWindow().getDecorView().draw(new Canvas(bitmap));
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, "screen-" + (screen++) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.getPath());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
