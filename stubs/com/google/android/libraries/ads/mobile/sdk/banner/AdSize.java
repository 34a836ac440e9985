// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// a banner size in dp; anchored adaptive sizes take the given width and a height of 15% of the
// screen height, kept between 50 and 90 dp.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return anchored(width, metrics.heightPixels / metrics.density);
    }

    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return anchored(width, Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    private static AdSize anchored(int width, float screenHeightDp) {
        int height = Math.round(screenHeightDp * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }
}
