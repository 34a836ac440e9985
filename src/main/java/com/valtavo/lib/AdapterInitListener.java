/*
 * Sets App.mobileAdsInitialized once the ads SDK reports its adapters are set up, then posts
 * follow-up work through App.runOnMainThread.
 */
package com.valtavo.lib;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public final class AdapterInitListener implements OnAdapterInitializationCompleteListener {
    @Override
    public void onAdapterInitializationComplete(InitializationStatus initializationStatus) {
        App.mobileAdsInitialized = true;
        App.runOnMainThread(new androidx.room.AppTask(3));
    }
}
