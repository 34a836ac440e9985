/*
 * Runs one of several deferred splash actions on the given activity, picked by the type number
 * fixed at construction. The branches end the ads step, start a fallback, offer manual
 * configuration, advance to the next step, show an error, count a retry, or chain a delayed
 * app-open ad attempt.
 */
package com.valtavo.lib.feature.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.valtavo.lib.App;

/** Inner tasks and runnables pulled out of {@link SplashActivity}. */
public final class SplashDelayedTask implements Runnable {

    /**
     * Picks the branch in run(); any value outside 0 to 6 takes the default branch.
     */
    public final /* synthetic */ int type;
    public final /* synthetic */ SplashActivity activity;

    public /* synthetic */ SplashDelayedTask(SplashActivity splashActivity, int i) {
        this.type = i;
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        SplashActivity splashActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SplashActivity.STATE;
                splashActivity.onStepFinished(SplashActivity.PreparingSteps.ADS, null);
                return;
            case 1:
                int i3 = SplashActivity.STATE;
                // The fallback starts only while the activity is neither finishing nor stopped and
                // App.nativeAdShown is true.
                if (splashActivity.isFinishing() || splashActivity.stopped || !App.nativeAdShown) {
                    return;
                }
                splashActivity.startFallback();
                return;
            case 2:
                int i4 = SplashActivity.STATE;
                SharedPreferences sharedPreferences =
                        splashActivity.getSharedPreferences("flexVPNPreferences", Context.MODE_PRIVATE);
                // Manual config is shown only when the stored awaiting flag is true and the
                // emergency controller reports no connection; a missing flag reads as false.
                if (!sharedPreferences.getBoolean("keyEmergencyAwaitingManualConfig", false) ||
                        splashActivity.emergencyHelper.controller.isConnected()) {
                    return;
                }
                splashActivity.showManualConfig();
                return;
            case 3:
                int i5 = SplashActivity.STATE;
                splashActivity.runNextStep();
                return;
            case 4:
                int i6 = SplashActivity.STATE;
                splashActivity.showError(123);
                return;
            case 5:
                splashActivity.retryCount++;
                return;
            case 6:
                int i7 = SplashActivity.STATE;
                // Type 7 lands in the default branch, so that branch runs 500 ms later on the main
                // looper, whatever thread posted this one.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new SplashDelayedTask(splashActivity, 7), 500L);
                return;
            default:
                int i8 = SplashActivity.STATE;
                splashActivity.getString(2132017225);
                // An app-open ad is tried only for subscription status 0 with ad settings present
                // and getStrtAd equal to 1; an exception from showAd is printed and swallowed.
                if (splashActivity.repository.getSubscriptionStatus() == 0 &&
                        splashActivity.settingPreferences.getAdSettings() != null && splashActivity.settingPreferences.getAdSettings().getStrtAd() == 1) {
                    try {
                        ((App) splashActivity.getApplication()).appOpenManager.showAd(splashActivity, null);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                splashActivity.repository.getSubscriptionStatus();
                return;
        }
    }
}
