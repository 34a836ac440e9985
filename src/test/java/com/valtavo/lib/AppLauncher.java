package com.valtavo.lib;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would: App from the manifest, then the launcher
 * activity, with the main looper run so the startup flow goes on. Prints the screen (and any
 * dialog) after the start and after each tap named in the system property "taps" (comma-separated
 * texts or resource names), and writes a PNG of each screen under target/screens/. A tap of the
 * form name=text types the text into that field (=text: into the first field on screen), and a toast
 * shown is printed; "Allow" answers the app's last permission request
 * as a user who allows it; "Home" leaves the app for the home screen and comes back to it; "Back"
 * presses the back key on the top screen. A tap "start=ClassName" starts that activity of the app by
 * its intent, as Android does for an activity no screen opens; a tap naming an action of a posted
 * notification (listed after each screen) sends that action's intent.
 * Run with: mvn -q test-compile exec:exec -Dtaps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {
    private final List<Activity> resumed = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private int screen;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private android.widget.Toast shownToast;

    public static void main(String[] args) {
        HostThreadErrors.install();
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
        // The manifest's androidx-startup provider, which Android creates as the process starts (Robolectric
        // does not): it starts ProcessLifecycleOwner, whose start and stop of the whole app App and
        // AppOpenManager observe.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // API_DOWN=1 in the environment: the API is unreachable (a closed local port), as issue runs need.
        if (System.getenv("API_DOWN") != null) api.stop();
        RunSetup.startTestServer(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        settle(app);
        show();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            int eq = tap.indexOf('=');
            View field = eq == 0 ? firstField() : eq > 0 ? find(tap.substring(0, eq).trim()) : null;
            if (field instanceof TextView) {
                System.out.println("== type \"" + tap.substring(eq + 1) + "\" into " + (eq == 0 ? "the field" : tap.substring(0, eq).trim()));
                ((TextView) field).setText(tap.substring(eq + 1));
                settle(app);
                show();
                continue;
            }
            if ("Home".equals(tap.trim()) && top() != null) {
                goHomeAndBack(app);
                show();
                continue;
            }
            if ("Back".equals(tap.trim()) && top() != null) {
                System.out.println("== back");
                top().onBackPressed();
                settle(app);
                show();
                continue;
            }
            if (tap.trim().startsWith("start=")) {
                System.out.println("== start " + tap.trim().substring(6));
                app.startActivity(new Intent().setClassName(app, tap.trim().substring(6)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
            Notification.Action action = target == null ? notificationAction(app, tap.trim()) : null;
            if (action != null) {
                System.out.println("== tap notification action \"" + tap.trim() + "\"");
                action.actionIntent.send();
                settle(app);
                show();
                continue;
            }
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
                    open(type, next);
                } catch (ClassNotFoundException | NullPointerException e) {
                    System.out.println("== not opened here (no activity of the app): " + next);
                }
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
    }

    /**
     * "Home": the user leaves the app for the home screen and comes back to it. Every activity of the
     * app stops (one that has finished is destroyed, as Android does), then the top one starts again.
     */
    private void goHomeAndBack(Application app) {
        System.out.println("== home, then back to the app");
        Activity top = top();
        for (Map.Entry<Activity, ActivityController<? extends Activity>> entry : new ArrayList<>(controllers.entrySet())) {
            if (entry.getKey().isDestroyed()) continue;
            if (entry.getKey().isFinishing()) {
                entry.getValue().pause().stop().destroy();
                controllers.remove(entry.getKey());
            } else {
                entry.getValue().pause().stop();
            }
        }
        settle(app);
        controllers.get(top).restart().resume();
        settle(app);
    }

    /** The action of that title in a notification the app has posted, or null. */
    private static Notification.Action notificationAction(Application app, String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (title.equalsIgnoreCase(String.valueOf(a.title))) return a;
            }
        }
        return null;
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
        if (dialog == null || !dialog.isShowing()) return null;
        // A dialog of a screen under the top one (the dashboard's, under the paywall) is not on screen.
        Context owner = dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        Activity top = top();
        return top == null || !(owner instanceof Activity) || owner == top ? dialog : null;
    }

    /** The first text field of the dialog on screen, or of the top screen. */
    private View firstField() {
        Dialog dialog = dialog();
        Activity top = top();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top == null ? null : top.getWindow().getDecorView();
        return root == null ? null : firstField(root);
    }

    private View firstField(View view) {
        if (view instanceof android.widget.EditText && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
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
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            System.out.println("== toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        Activity top = top();
        System.out.println("== screen: " + (top == null ? "(none)" : top.getClass().getName()));
        if (top != null) print(top.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog: " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append("]");
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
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
