/*
 * Applies the theme chosen in a radio group. Light, auto and dark each mark onboarding done on the
 * host, which is cast to NavigationActivity, then set AppCompat's default night mode and store an
 * int under key_theme. Any other checked id, including -1 when the group is cleared, changes
 * nothing.
 */
package com.valtavo.lib.feature.settings;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.base.R;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.feature.naviagation.NavigationActivity;

public final class ThemeRadioListener implements RadioGroup.OnCheckedChangeListener {

    public final SettingFragment fragment;
    public final SettingPreferences preferences;

    public ThemeRadioListener(SettingFragment fragment, SettingPreferences preferences) {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences prefs = preferences.prefs;
        // Stored values: 1 for light (MODE_NIGHT_NO), 0 for auto (follow system) and 2 for dark
        // (MODE_NIGHT_YES); any code that reads key_theme must use the same mapping.
        if (checkedId == R.id.light) {
            ((NavigationActivity) fragment.getActivity()).markOnboardingDone();
            // The night mode is set before the value is saved, so the change shows even though
            // apply writes to disk later.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            prefs.edit().putInt("key_theme", 1).apply();
        } else if (checkedId == R.id.auto) {
            ((NavigationActivity) fragment.getActivity()).markOnboardingDone();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            prefs.edit().putInt("key_theme", 0).apply();
        } else if (checkedId == R.id.dark) {
            ((NavigationActivity) fragment.getActivity()).markOnboardingDone();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            prefs.edit().putInt("key_theme", 2).apply();
        }
    }
}
