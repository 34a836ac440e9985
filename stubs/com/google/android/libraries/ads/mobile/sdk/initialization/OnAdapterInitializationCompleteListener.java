// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// called once MobileAds.initialize has finished.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus initializationStatus);
}
