// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// a loaded native ad with plain values: a headline, media content without video, and no other
// assets (null, as for assets an ad does not carry).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.util.UUID;

public final class NativeAd {
    public enum NativeAdType {
        NATIVE,
        CUSTOM_NATIVE
    }

    public static final class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String adUnitId;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private NativeAdEventCallback adEventCallback;

    NativeAd(String adUnitId, MediaContent mediaContent) {
        this.adUnitId = adUnitId;
        this.mediaContent = mediaContent;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public NativeAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(NativeAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }
}
