package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.CallbackDispatcher;
import com.valtavo.lib.SettingPreferences;

/**
 * Runs once per timer tick with the remaining time captured at post time.
 */
public final class LeftTimeSaver implements Runnable {
    public final long time;
    public final DashboardFragment$2 fragment;

    public LeftTimeSaver(DashboardFragment$2 callback, long time) {
        this.fragment = callback;
        this.time = time;
    }

    @Override
    public final void run() {
        DashboardFragment fragment = this.fragment.this$0;
        long leftTime = this.time;
        fragment.updateTimer(leftTime);
        // The remaining time is persisted only on every fifth tick.
        if (fragment.tickCount % 5 == 0) {
            CallbackDispatcher.putLong(fragment.settings.prefs, "key_left_time", leftTime);
            SettingPreferences settingPreferences = fragment.settings;
            long now = System.currentTimeMillis();
            CallbackDispatcher.putLong(settingPreferences.prefs, "key_time_save_time", now);
        }
        // Incremented after the check, so the very first tick always persists.
        fragment.tickCount++;
    }
}
