// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// every load succeeds (reported on the main thread), and show() reports shown, impression, the
// reward and dismissed, in that order; a second show() reports a failure and grants nothing.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.util.UUID;

/**
 * Unlike the real SDK, load never requests an ad and cannot fail. show ignores the activity and
 * displays nothing: it synchronously grants a fixed reward with amount 1 and an empty type, and
 * the server-side verification options are stored but never used.
 */
public final class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private RewardedAdEventCallback adEventCallback;
    private ServerSideVerificationOptions serverSideVerificationOptions;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest adRequest, AdLoadCallback<RewardedAd> adLoadCallback) {
        RewardedAd ad = new RewardedAd(adRequest.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(() -> adLoadCallback.onAdLoaded(ad));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public RewardedAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(RewardedAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return serverSideVerificationOptions;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.serverSideVerificationOptions = options;
    }

    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        RewardedAdEventCallback callback = adEventCallback;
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
        }
        if (onUserEarnedRewardListener != null) {
            onUserEarnedRewardListener.onUserEarnedReward(new RewardItem(1, ""));
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
