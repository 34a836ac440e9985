package com.valtavo.lib.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The English UI of the settings toggle (key_eng): a context whose resources are English. */
public final class LocaleHelper {

    public static Context applyEnglish(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(configuration);
    }
}
