// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// the media of a native ad; the stand-in's media is an image of unknown size, no video.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.libraries.ads.mobile.sdk.common.VideoController;

public final class MediaContent {
    private final Drawable mainImage;
    private final VideoController videoController = new VideoController();

    MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }

    public boolean hasVideoContent() {
        return false;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /** Width over height of the main image; 0 when unknown. */
    public float getAspectRatio() {
        if (mainImage == null || mainImage.getIntrinsicWidth() <= 0 || mainImage.getIntrinsicHeight() <= 0) {
            return 0.0f;
        }
        return (float) mainImage.getIntrinsicWidth() / mainImage.getIntrinsicHeight();
    }
}
