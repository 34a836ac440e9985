package com.valtavo.lib.util;

import android.content.Context;

/** The app's "flexVPNPreferences" file (also read by SplashDelayedTask for the emergency flag). */
public final class SharedPrefs {

    public static final String NAME = "flexVPNPreferences";

    private SharedPrefs() {
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
