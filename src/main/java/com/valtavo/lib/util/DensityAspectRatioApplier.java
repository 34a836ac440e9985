/*
 * Posted by NativeAdsHelper.populate for wide media (aspect ratio above 1): once the media view has
 * been laid out, it keeps the view's width and sets its height from the media's aspect ratio, never
 * below the 120 dp the ads SDK asks of a MediaView.
 */
package com.valtavo.lib.util;

import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

final class DensityAspectRatioApplier implements Runnable {
    private final MediaView mediaView;
    private final float aspectRatio;
    private final float density;
    private final NativeAdView adView;

    DensityAspectRatioApplier(MediaView mediaView, float aspectRatio, float density, NativeAdView adView) {
        this.mediaView = mediaView;
        this.aspectRatio = aspectRatio;
        this.density = density;
        this.adView = adView;
    }

    @Override
    public void run() {
        int width = mediaView.getWidth();
        ViewGroup.LayoutParams params = mediaView.getLayoutParams();
        // A view not laid out yet (width 0) or not attached to a parent is left as it is.
        if (width <= 0 || params == null) {
            return;
        }
        // For example 16:9 media in a 360 px wide view gives 203 px.
        params.height = Math.max(Math.round(width / aspectRatio), Math.round(120 * density));
        mediaView.setLayoutParams(params);
        adView.requestLayout();
    }
}
