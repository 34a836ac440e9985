/*
 * Runs one ad setup step chosen by mode. Mode 0 loads a rewarded ad for the given id with a
 * RewardedAdLoadCallback. Mode 1 initialises the Mobile Ads SDK with that id and
 * AdapterInitListener. Any other mode, set by the listener constructor, calls
 * App.loadRewardedAdForPro.
 */
package com.valtavo.lib;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.valtavo.lib.feature.naviagation.ProRewardListener;

public final class AdSetupRunnable implements Runnable {
    public final int mode;

    /**
     * Precondition: mode must be 0 or 1, since run casts payload to String only in those modes;
     * any other value would make run cast the id to ProRewardListener.
     */
    public AdSetupRunnable(Context context, int mode, String id) {
        this.mode = mode;
        this.payload = id;
        this.context = context;
    }

    public AdSetupRunnable(Context context, ProRewardListener listener) {
        this.mode = 2;
        this.context = context;
        this.payload = listener;
    }

    public final Object payload;
    public final Context context;

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Context context = this.context;
                String id = (String) this.payload;
                AdRequest request = new AdRequest.Builder(id).build();
                RewardedAd.load(request, new RewardedAdLoadCallback(context, id));
                break;
            }
            case 1: {
                Context context = this.context;
                String id = (String) this.payload;
                // If building the config or starting initialisation throws,
                // App.mobileAdsInitStarted is set back to false, so the started flag no longer
                // claims a start.
                try {
                    InitializationConfig.Builder builder = new InitializationConfig.Builder(id);

                    InitializationConfig config = builder.build();

                    // Initialize the Mobile Ads SDK
                    MobileAds.initialize(context, config, new AdapterInitListener());
                } catch (Exception e) {
                    e.getMessage();
                    App.mobileAdsInitStarted.set(false);
                    e.printStackTrace();
                }
                break;
            }
            default: {
                Context context = this.context;
                ProRewardListener listener = (ProRewardListener) this.payload;

                App.loadRewardedAdForPro(context, listener);
                break;
            }
        }
    }
}
