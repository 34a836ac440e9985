/*
 * Pushes one remaining-time value to the fragment's timer and periodically saves it, with the save
 * time, under key_left_time and key_time_save_time, counting ticks on the fragment.
 */
package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.CallbackDispatcher;
import com.valtavo.lib.SettingPreferences;

public final class LeftTimeSaver implements Runnable {
    public final long time;
    public final DashboardFragment fragment;

    public LeftTimeSaver(DashboardFragment fragment, long time) {
        this.fragment = fragment;
        this.time = time;
    }

    @Override
    public final void run() {
        DashboardFragment fragment = this.fragment;
        long leftTime = this.time;
        fragment.updateTimer(leftTime);
        // The remaining time is persisted only on every fifth tick.
        if (fragment.tickCount % 5 == 0) {
            CallbackDispatcher.saveLong(fragment.settings.prefs, "key_left_time", leftTime);
            SettingPreferences settingPreferences = fragment.settings;
            long now = System.currentTimeMillis();
            CallbackDispatcher.saveLong(settingPreferences.prefs, "key_time_save_time", now);
        }
        fragment.tickCount++;
    }
}
