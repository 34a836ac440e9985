// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// every load succeeds (reported on the main thread), and show() reports shown, impression and
// dismissed to the ad's event callback in that order; a second show() reports a failure.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.util.UUID;

/**
 * Unlike the real SDK, this load never requests an ad and cannot fail. show ignores its activity
 * and displays nothing: it only fires the event callbacks, in one synchronous call, with no user
 * involved.
 */
public final class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private InterstitialAdEventCallback adEventCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest adRequest, AdLoadCallback<InterstitialAd> adLoadCallback) {
        InterstitialAd ad = new InterstitialAd(adRequest.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(() -> adLoadCallback.onAdLoaded(ad));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public InterstitialAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(InterstitialAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public void show(Activity activity) {
        InterstitialAdEventCallback callback = adEventCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new FullScreenContentError(
                        FullScreenContentError.ErrorCode.AD_REUSED, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
