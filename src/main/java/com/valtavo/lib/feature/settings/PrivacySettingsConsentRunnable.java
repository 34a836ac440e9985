/*
 * A runnable built with an activity and an action code. Code 0 applies TCF consent through
 * ConsentModeHelper and then reloads the activity's switch states, and any other code shows a long
 * toast from a string resource.
 */
package com.valtavo.lib.feature.settings;

import android.widget.Toast;

import com.valtavo.lib.consent.ConsentModeHelper;

public final class PrivacySettingsConsentRunnable implements Runnable {

    public final int action;
    public final PrivacySettingsActivity activity;

    public PrivacySettingsConsentRunnable(PrivacySettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                ConsentModeHelper.applyTcfConsent();
                // Runs after the consent step, so the switches are read only once it has finished.
                activity.loadSwitchStates();
                break;
            }
            default: {
                Toast.makeText(activity, 2132017995, Toast.LENGTH_LONG).show();
            }
        }
    }
}
