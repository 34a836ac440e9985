// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// a loaded banner.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.util.UUID;

/**
 * A loaded banner whose response id is a random UUID made here, not one from an ad server.
 */
public final class BannerAd {
    private final String adUnitId;
    private final AdSize adSize;
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private BannerAdEventCallback adEventCallback;

    BannerAd(String adUnitId, AdSize adSize) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public BannerAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(BannerAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }
}
