/*
 * Turns a tap on the splash into a continue request on the owning activity.
 */
package com.valtavo.lib.feature.splash;

import android.view.View;

/** Tap-to-continue listener. */
public final class SplashClickListener implements View.OnClickListener {

    public final /* synthetic */ SplashActivity activity;

    public /* synthetic */ SplashClickListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SplashActivity splashActivity = this.activity;
        // The flag is set first, so onContinueClicked already sees it true.
        splashActivity.continueClicked = true;
        splashActivity.onContinueClicked();
    }
}
