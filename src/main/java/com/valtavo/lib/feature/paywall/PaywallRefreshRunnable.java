/*
 * Task posted on a PaywallFragment. Modes 0 to 2 all redraw it through updateUi, and any other
 * mode moves focus to the fragment's stored focusView.
 */
package com.valtavo.lib.feature.paywall;

import android.view.View;

public final /* synthetic */ class PaywallRefreshRunnable implements Runnable {
    public final /* synthetic */ int mode;
    public final /* synthetic */ PaywallFragment fragment;

    @Override
    public final void run() {
        int i = mode;
        PaywallFragment paywallFragment = this.fragment;
        switch (i) {
            case 0:
                // Modes 0, 1 and 2 do the same thing, so any of them may be posted to request a
                // refresh.
                paywallFragment.updateUi();
                return;
            case 1:
                paywallFragment.updateUi();
                return;
            case 2:
                paywallFragment.updateUi();
                return;
            default:
                View view = paywallFragment.focusView;
                // focusView may be unset when the task runs; then focus is left unchanged.
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
        }
    }

    public /* synthetic */ PaywallRefreshRunnable(PaywallFragment paywallFragment, int i) {
        this.mode = i;
        this.fragment = paywallFragment;
    }
}
