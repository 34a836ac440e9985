package com.valtavo.lib.util;

import android.app.Activity;

import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.repo.Repository;

/**
 * What the dashboard's "no servers" error (ErrorAppDialog #499) works with: the screen, the
 * repository with the reserve addresses, the settings, and whether the dialog was already shown
 * (it is shown at most once per helper).
 */
public final class ReserveHelper {
    public final Activity activity;
    public final Repository repository;
    public final SettingPreferences settings;
    public boolean dialogShown;

    public ReserveHelper(Activity activity, Repository repository, SettingPreferences settings) {
        this.activity = activity;
        this.repository = repository;
        this.settings = settings;
    }
}
