/*
 * Wraps the window callbacks of activities and dialogs so that each touch event is dispatched as a
 * private copy. A RuntimeException whose message mentions "recycled twice" is absorbed as an
 * unhandled event instead of propagating. LifecycleCallbacks calls guardActivity when an activity
 * is created, started or resumed. For a FragmentActivity, guardActivity also registers a recursive
 * listener, once per FragmentManager, that guards each DialogFragment's dialog when the fragment
 * starts. A callback that is already a Guard is not wrapped again.
 */
package com.valtavo.lib.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.WeakHashMap;

public final class MotionEventGuard {
    /**
     * Records which FragmentManagers already have the dialog listener. Weak keys let an entry go
     * away once its manager is no longer referenced, and every access is synchronized on the map
     * itself.
     */
    public static final WeakHashMap<FragmentManager, Boolean> guardedManagers = new WeakHashMap<>();

    public static final class Guard extends WindowCallbackWrapper {
        public Guard(Window.Callback c) {
            super(c);
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            if (event == null) return super.dispatchTouchEvent(null);
            // obtain makes a separate event, so the wrapped callback works on the copy while the
            // caller's event stays untouched. The copy is recycled in finally.
            MotionEvent copy = MotionEvent.obtain(event);
            try {
                return super.dispatchTouchEvent(copy);
            } catch (RuntimeException e) {
                String msg = e.getMessage();
                // Only the "recycled twice" failure is absorbed, and it is reported as not
                // handled. Any other RuntimeException, or one with a null message, is rethrown.
                if (!(msg != null && msg.contains("recycled twice"))) throw e;
                return false;
            } finally {
                // recycle is guarded so that failing to recycle the copy cannot throw out of
                // finally and replace the result or the original exception.
                try {
                    copy.recycle();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    public static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle s) { guardActivity(a); }
        @Override public void onActivityStarted(@NonNull Activity a) { guardActivity(a); }
        @Override public void onActivityResumed(@NonNull Activity a) { guardActivity(a); }
        @Override public void onActivityPaused(@NonNull Activity a) {}
        @Override public void onActivityStopped(@NonNull Activity a) {}
        @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle s) {}
        @Override public void onActivityDestroyed(@NonNull Activity a) {}
    }

    public static void guardActivity(@Nullable Activity activity) {
        if (activity == null) return;

        Window window = activity.getWindow();
        if (window != null) {
            Window.Callback cb = window.getCallback();
            // Skipping an existing Guard keeps the repeated created, started and resumed calls
            // from stacking wrappers.
            if (cb != null && !(cb instanceof Guard)) {
                window.setCallback(new Guard(cb));
            }
        }

        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            synchronized (guardedManagers) {
                // put returns the previous value, so a non-null result means this manager is
                // already registered, and the method stops before adding a second listener.
                if (guardedManagers.put(fm, true) != null) return;
            }
            fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    if (f instanceof DialogFragment) {
                        // getDialog may still return null at this point; guardDialog then returns
                        // without doing anything.
                        guardDialog(((DialogFragment) f).getDialog());
                    }
                }
            }, /* recursive = */ true);
        }
    }

    public static void guardDialog(@Nullable Dialog dialog) {
        if (dialog == null) return;
        Window w = dialog.getWindow();
        if (w == null) return;
        Window.Callback cb = w.getCallback();
        // The same idempotent wrap as for activity windows. A dialog with no window or no callback
        // is left alone.
        if (cb != null && !(cb instanceof Guard)) {
            w.setCallback(new Guard(cb));
        }
    }
}
