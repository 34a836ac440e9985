/*
 * Click handler for PaywallFragment. Mode 0 opens the address held in the expired_url string
 * resource with a view intent. Any other mode tells the fragment's interaction listener that the
 * user chose to continue.
 */
package com.valtavo.lib.feature.paywall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valtavo.lib.R;
import com.valtavo.lib.feature.dashboard.DashboardFragment;

public final /* synthetic */ class PaywallClickListener implements View.OnClickListener {
    public final /* synthetic */ int mode;
    public final /* synthetic */ PaywallFragment fragment;

    @Override
    public final void onClick(View view) {
        int i = mode;
        PaywallFragment paywallFragment = this.fragment;
        switch (i) {
            case 0:
                // If no app can handle the address, the ActivityNotFoundException is caught and
                // the click simply does nothing.
                try {
                    paywallFragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(paywallFragment.getString(R.string.expired_url))));
                    return;
                } catch (ActivityNotFoundException unused) {
                    return;
                }
            default:
                DashboardFragment.OnFragmentInteractionListener onFragmentInteractionListener = paywallFragment.interactionListener;
                // interactionListener may be null, and the continue click is then ignored.
                if (onFragmentInteractionListener != null) {
                    onFragmentInteractionListener.onContinueClicked();
                    return;
                }
                return;
        }
    }

    public /* synthetic */ PaywallClickListener(PaywallFragment paywallFragment, int i) {
        this.mode = i;
        this.fragment = paywallFragment;
    }
}
