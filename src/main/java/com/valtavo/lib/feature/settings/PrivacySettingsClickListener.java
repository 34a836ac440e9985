/*
 * Routes clicks on the privacy settings screen by an action code fixed at construction: 0 closes
 * the activity, 1 shows the consent form again, and any other code shows the privacy options form.
 * Consent results come back through PrivacySettingsConsentRunnable, where code 0 applies TCF
 * consent and reloads the switch states and any other code shows a toast.
 */
package com.valtavo.lib.feature.settings;

import android.view.View;

import com.google.android.ump.UserMessagingPlatform;
import com.valtavo.lib.consent.ConsentFormDismissHandler;
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager;

public final class PrivacySettingsClickListener implements View.OnClickListener {

    /**
     * Chosen per button when the listener is built; any value other than 0 or 1 takes the default
     * branch.
     */
    public final int action;
    public final PrivacySettingsActivity activity;

    public PrivacySettingsClickListener(PrivacySettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                // Gives the consent manager two callbacks: code 0 refreshes consent and the
                // switches, and code 1 shows a toast.
                GoogleMobileAdsConsentManager.showConsentFormAgain(activity,
                        new PrivacySettingsConsentRunnable(activity, 0),
                        new PrivacySettingsConsentRunnable(activity, 1));
                break;
            }
            default: {
                PrivacySettingsConsentRunnable autoAction =
                        new PrivacySettingsConsentRunnable(activity, 0);
                // When consent is not required, no form is shown and the refresh runs at once;
                // otherwise the refresh is wrapped in a dismiss handler built with code 1 and
                // passed to the privacy options form.
                if (!GoogleMobileAdsConsentManager.isConsentRequired()) {
                    autoAction.run();
                } else {
                    ConsentFormDismissHandler dismissHandler = new ConsentFormDismissHandler(autoAction, 1);
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, dismissHandler);
                }
            }
        }
    }
}
