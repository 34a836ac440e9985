package com.valtavo.lib.util;

import android.content.Context;
import android.content.res.Configuration;

/** Theme questions about the current configuration. */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /** True when the context runs in night (dark) mode. */
    public static boolean isDarkTheme(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
