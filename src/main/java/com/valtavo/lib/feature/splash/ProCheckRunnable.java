/*
 * Finishes the splash billing step after a purchase check returns, unless the activity is already
 * finishing. On success it stores the pro flag from forceRefresh, clears the saved pro-issue flag
 * and completes BILLING. On error it either keeps a stored pro state and records a pro issue, or
 * shows an error dialog once per activity instead of completing the step.
 */
package com.valtavo.lib.feature.splash;

import com.valtavo.lib.App;
import com.valtavo.lib.dialog.ErrorProDialog;
import com.valtavo.lib.CallbackDispatcher;

import kotlin.Triple;

public final class ProCheckRunnable implements Runnable {
    public final SplashActivity activity;
    public final Triple<String, String, String> billingInfo;
    public final Throwable error;
    public final boolean forceRefresh;

    public ProCheckRunnable(SplashActivity activity, Triple<String, String, String> billingInfo, Throwable error, boolean forceRefresh) {
        this.activity = activity;
        this.billingInfo = billingInfo;
        this.error = error;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        SplashActivity splashActivity = this.activity;
        if (splashActivity.isFinishing()) {
            return;
        }

        // Set before the outcome is checked, so it is true even when the step stays incomplete
        // behind the dialog.
        splashActivity.billingChecked = true;

        SplashActivity.PreparingSteps billingStep = SplashActivity.PreparingSteps.BILLING;

        Triple<String, String, String> billingInfo = this.billingInfo;
        if (billingInfo != null) {
            // A null billingInfo keeps the previous App.proInfo.
            App.proInfo = billingInfo;
        }

        boolean energyPro = splashActivity.repository.getSubscriptionStatus() == 1;
        boolean proIssue = splashActivity.settingPreferences.prefs.getBoolean("key_pro_issue", false);

        Throwable error = this.error;
        if (error == null) {
            App.billingError = false;
            splashActivity.repository.setSubscriptionStatus(forceRefresh ? 1 : 0);
            splashActivity.settingPreferences.prefs.edit().putBoolean("key_pro_issue", false).commit();
            splashActivity.completeStep(billingStep, null);
        } else {
            App.billingError = true;
            // With stored pro 1 and no issue recorded, pro is kept and a second error triggers the
            // dialog, since the flag is now set. With stored pro 0, the dialog shows at once. A
            // success in between clears the flag again.
            if (!energyPro || proIssue) {
                if (!splashActivity.proErrorDialogShown) {
                    splashActivity.proErrorDialogShown = true;
                    // This path never calls completeStep. The dialog's free-version listener gets
                    // both the activity and the error.
                    try {
                        ErrorProDialog errorProDialog = new ErrorProDialog(splashActivity, splashActivity.settingPreferences, 3);
                        errorProDialog.setFreeVersionListener(new SplashProDialogListener(splashActivity, error));
                        errorProDialog.setContactSupportListener(new CallbackDispatcher(4));
                        if (!splashActivity.isFinishing()) {
                            errorProDialog.show();
                        }
                    } catch (Exception e) {
                        // A failure while building or showing the dialog is only printed, and
                        // BILLING is left incomplete.
                        e.printStackTrace();
                    }
                }
            } else {
                splashActivity.repository.setSubscriptionStatus(1);
                splashActivity.settingPreferences.prefs.edit().putBoolean("key_pro_issue", true).commit();
                splashActivity.completeStep(billingStep, null);
            }
        }
    }
}
