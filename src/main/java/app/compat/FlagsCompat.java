/*
 * Static helpers that each make one platform call with fixed or forwarded values: building package
 * and resolve query flags, casting and registering a back-invoked callback, and reading ICU
 * hour-cycle enum ordinals. No state is kept between calls.
 */
package app.compat;

import android.content.pm.PackageManager;
import android.icu.text.DateFormat;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class FlagsCompat {
    // 128 is PackageManager.GET_META_DATA
    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(128L);
    }

    public static PackageManager.ResolveInfoFlags getResolveInfoFlags() {
        // A zero value asks for no extra resolve flags.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static OnBackInvokedCallback asBackInvokedCallback(Object raw) {
        // An unchecked cast: null passes through unchanged, and any other object that is not a
        // callback throws ClassCastException.
        return (OnBackInvokedCallback) raw;
    }

    // 1000000 is OnBackInvokedDispatcher.PRIORITY_OVERLAY
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static int getHourCycle24Index() {
        // An ordinal follows the enum's declaration order, so any int a caller stores or compares
        // depends on that order staying fixed.
        return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
    }

    public static int getHourCycle23Index() {
        return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
    }

    public static int getHourCycle12Index() {
        return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
    }

    public static int getHourCycle11Index() {
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }
}
