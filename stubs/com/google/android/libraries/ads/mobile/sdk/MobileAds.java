// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// initialization completes at once and reports to its listener.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * There are no adapters to set up, so the listener is called before this returns, on the
     * calling thread (the app calls this from its own background thread).
     */
    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        if (listener != null) {
            listener.onAdapterInitializationComplete(new InitializationStatus());
        }
    }
}
