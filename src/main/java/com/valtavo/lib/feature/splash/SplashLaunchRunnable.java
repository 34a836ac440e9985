/*
 * Holds one of two deferred splash jobs, chosen by type, with its argument carried as an untyped
 * payload.
 */
package com.valtavo.lib.feature.splash;

import android.content.Intent;

import com.valtavo.lib.App;

/** Deferred splash work: restarts into another activity or runs a task while the splash is still active. */
public final class SplashLaunchRunnable implements Runnable {

    public final /* synthetic */ int type;
    public final /* synthetic */ SplashActivity activity;
    /**
     * An Intent for type 0 and a Runnable for any other type; a payload of the wrong kind fails
     * with ClassCastException in run().
     */
    public final /* synthetic */ Object payload;

    public /* synthetic */ SplashLaunchRunnable(SplashActivity splashActivity, Object obj, int i) {
        this.type = i;
        this.activity = splashActivity;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        Object obj = this.payload;
        SplashActivity splashActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SplashActivity.STATE;
                splashActivity.startActivity((android.content.Intent) obj);
                splashActivity.finish();
                // After starting the new activity and finishing this one, the process is ended
                // outright, so nothing queued after this runnable executes.
                System.exit(0);
                return;
            default:
                Runnable runnable = (Runnable) obj;
                if (splashActivity.stopped || App.nativeAdShown) {
                    return;
                }
                runnable.run();
                return;
        }
    }
}
