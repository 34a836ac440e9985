/*
 * Supplies an RxJava completion callback for the splash activity; running it only reads the
 * activity's static state and changes nothing else.
 */
package com.valtavo.lib.feature.splash;

import io.reactivex.functions.Action;

/** Completion action with no further effect. */
public final class SplashCompletionAction implements Action {
    public final /* synthetic */ SplashActivity activity;

    public /* synthetic */ SplashCompletionAction(SplashActivity splashActivity, boolean z) {
        this.activity = splashActivity;
    }

    @Override // io.reactivex.functions.Action
    public final void run() {
        int i = SplashActivity.STATE;
    }
}
