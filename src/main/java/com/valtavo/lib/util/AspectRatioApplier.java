/*
 * Posted by NativeAdsHelper.populate for tall or square media (aspect ratio up to 1): once the
 * media view has been laid out, it keeps the view's height and narrows its width to the media's
 * aspect ratio, so tall media does not stretch the ad.
 */
package com.valtavo.lib.util;

import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

final class AspectRatioApplier implements Runnable {
    private final MediaView mediaView;
    private final float aspectRatio;
    private final NativeAdView adView;

    AspectRatioApplier(MediaView mediaView, float aspectRatio, NativeAdView adView) {
        this.mediaView = mediaView;
        this.aspectRatio = aspectRatio;
        this.adView = adView;
    }

    @Override
    public void run() {
        int height = mediaView.getHeight();
        ViewGroup.LayoutParams params = mediaView.getLayoutParams();
        // A view not laid out yet (height 0) or not attached to a parent is left as it is.
        if (height <= 0 || params == null) {
            return;
        }
        // For example 9:16 media in a 320 px high view gives 180 px.
        params.width = Math.round(height * aspectRatio);
        mediaView.setLayoutParams(params);
        adView.requestLayout();
    }
}
