// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// a plain, empty view; loadAd always succeeds (reported on the main thread).
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public final class AdView extends FrameLayout {
    private BannerAd bannerAd;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAd getBannerAd() {
        return bannerAd;
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> adLoadCallback) {
        BannerAd ad = new BannerAd(request.getAdUnitId(), request.getAdSize());
        new Handler(Looper.getMainLooper()).post(() -> {
            bannerAd = ad;
            adLoadCallback.onAdLoaded(ad);
        });
    }

    public void destroy() {
        bannerAd = null;
        removeAllViews();
    }
}
