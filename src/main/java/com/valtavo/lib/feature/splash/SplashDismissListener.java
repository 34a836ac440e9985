/*
 * Reports the setting step as finished, with no error, whenever the dialog it is attached to is
 * dismissed, whether by a button, the back key or code.
 */
package com.valtavo.lib.feature.splash;

import android.content.DialogInterface;

/** Finishes the setting step when a dialog is dismissed. */
public final class SplashDismissListener implements DialogInterface.OnDismissListener {
    public final /* synthetic */ SplashActivity activity;

    public /* synthetic */ SplashDismissListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        int i = SplashActivity.STATE;
        this.activity.onStepFinished(SplashActivity.PreparingSteps.SETTING, null);
    }
}
