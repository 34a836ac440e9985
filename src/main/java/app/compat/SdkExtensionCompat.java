/*
 * Static pass-throughs, each making exactly one framework call. They read SDK extension versions
 * for fixed SDK levels, fetch historical process exit records from ActivityManager with different
 * filters, and pull particular inset types from WindowInsets. No state is kept.
 */
package app.compat;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;

import java.util.List;

public final class SdkExtensionCompat {
    public static int getExtensionVersion33() {
        return SdkExtensions.getExtensionVersion(33);
    }

    public static int getExtensionVersion34() {
        return SdkExtensions.getExtensionVersion(34);
    }

    public static int getExtensionVersion31() {
        return SdkExtensions.getExtensionVersion(31);
    }

    public static int getExtensionVersion30() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static int getExtensionVersion1000000() {
        return SdkExtensions.getExtensionVersion(1_000_000);
    }

    public static List getAllProcessExitReasons(ActivityManager activityManager) {
        // A null package matches every package of the caller's UID, pid 0 matches every process,
        // and maxNum 0 removes the count limit.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static List getProcessExitReasons(ActivityManager activityManager, String packageName) {
        // maxNum 1 returns at most the single most recent record for packageName.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 1);
    }

    public static List getProcessExitReasonsLimited(ActivityManager activityManager, String packageName, int maxNum) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, maxNum);
    }

    public static Insets getCaptionInsets(WindowInsets windowInsets) {
        return windowInsets.getInsets(4);
    }

    public static Insets getMaskedInsets(WindowInsets windowInsets) {
        // getInsets takes a type mask, so this returns the combined insets for every type whose
        // bit is set in the mask.
        return windowInsets.getInsets(647);
    }
}
