/*
 * Static factories that build a platform BackEvent from touch coordinates, progress, swipe edge
 * and frame time, and an empty Notification.ProgressStyle.
 */
package androidx.activity;

import android.app.Notification;
import android.window.BackEvent;

public final class a_2 {

    public static BackEvent c(float touchX, float touchY, float progress, int swipeEdge, long frameTimeMillis) {
        return new BackEvent(touchX, touchY, progress, swipeEdge, frameTimeMillis);
    }

    public static Notification.ProgressStyle b() {
        return new Notification.ProgressStyle();
    }
}
