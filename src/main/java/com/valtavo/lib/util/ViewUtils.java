package com.valtavo.lib.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Screen measures for layouts that size a view by the display. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The display height in pixels as the activity sees it (current orientation). */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
