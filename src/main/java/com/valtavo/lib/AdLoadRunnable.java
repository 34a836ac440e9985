/*
 * Defers one of two ad loads, chosen by which constructor built it. Mode 0 loads a rewarded ad for
 * the given unit id and reports to a ProRewardListener through ProRewardedAdLoadCallback. Mode 1
 * passes its context, string and listener to App.loadNativeAdWithOptions.
 */
package com.valtavo.lib;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.valtavo.lib.feature.naviagation.ProRewardListener;

public final class AdLoadRunnable implements Runnable {
    public final int mode;

    public AdLoadRunnable(String adUnitId, Context context, ProRewardListener listener) {
        this.mode = 0;
        this.unitId = adUnitId;
        this.context = context;
        this.payload = listener;

    }

    public AdLoadRunnable(Context context, String adUnitId, App.OnNativeAdLoadedListener listener) {
        this.mode = 1;
        this.context = context;
        this.unitId = adUnitId;
        this.payload = listener;

    }

    /**
     * Holds a ProRewardListener in mode 0 and an App.OnNativeAdLoadedListener in mode 1. run
     * casts it back according to mode, so each constructor must keep the pairing.
     */
    public final Object payload;
    public final String unitId;
    public final Context context;

    @Override
    public void run() {
        // Any mode other than 0 takes the native ad path.
        switch (mode) {
            case 0: {
                Context context = this.context;
                String adUnitId = this.unitId;
                ProRewardListener listener = (ProRewardListener) this.payload;
                AdRequest request = new AdRequest.Builder(adUnitId).build();

                RewardedAd.load(request, new ProRewardedAdLoadCallback(adUnitId, context, listener));
                break;
            }
            default: {
                Context context = this.context;
                String adUnitId = this.unitId;
                App.OnNativeAdLoadedListener listener = (App.OnNativeAdLoadedListener) this.payload;

                App.loadNativeAdWithOptions(context, adUnitId, listener);
                break;
            }
        }
    }
}
