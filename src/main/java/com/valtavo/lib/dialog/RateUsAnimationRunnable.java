/*
 * Runnable that plays a Lottie animation on the held view: action 0 uses
 * RateUsDialog.playAnimation, and any other value uses RateUsResultDialog.playAnimation.
 */
package com.valtavo.lib.dialog;

import com.airbnb.lottie.LottieAnimationView;

public final class RateUsAnimationRunnable implements Runnable {
    public final int action;
    public final LottieAnimationView view;

    public RateUsAnimationRunnable(LottieAnimationView view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                RateUsDialog.playAnimation(this.view);
                return;
            default:
                RateUsResultDialog.playAnimation(this.view);
                return;
        }
    }
}
