// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// every native load succeeds (reported on the main thread).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.os.Handler;
import android.os.Looper;

public final class NativeAdLoader {
    private NativeAdLoader() {
    }

    public static void load(NativeAdRequest nativeAdRequest, NativeAdLoaderCallback callback) {
        NativeAd ad = new NativeAd(nativeAdRequest.getAdUnitId(), new MediaContent(null));
        new Handler(Looper.getMainLooper()).post(() -> callback.onNativeAdLoaded(ad));
    }
}
