/*
 * Click handler for ProOffersFragment buttons. Mode 0 closes the hosting activity, and any other
 * mode starts a purchase of the fragment's currently selected plan.
 */
package com.valtavo.lib.feature.paywall;

import android.app.Activity;
import android.view.View;

public final /* synthetic */ class ProOffersClickListener implements View.OnClickListener {
    public final /* synthetic */ int mode;
    public final /* synthetic */ ProOffersFragment fragment;

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        ProOffersFragment proOffersFragment = this.fragment;
        switch (i) {
            case 0:
                Activity activity = proOffersFragment.getActivity();
                // A fragment that is not attached has no activity, so the close click then does
                // nothing.
                if (activity != null) {
                    activity.finish();
                    return;
                }
                return;
            default:
                // selectedPlan is read at click time, so the purchase uses whichever plan is
                // selected when the button is pressed.
                proOffersFragment.startPurchase(proOffersFragment.selectedPlan);
                return;
        }
    }

    public /* synthetic */ ProOffersClickListener(ProOffersFragment proOffersFragment, int i) {
        this.mode = i;
        this.fragment = proOffersFragment;
    }
}
