/*
 * Builds or installs event callbacks for the mobile ads SDK's interstitial, rewarded, app-open,
 * native and banner ads. The attach methods set a new callback directly on the ad object they are
 * given. The wrap methods only return a callback, and the caller must install it. In the
 * interstitial, rewarded and wrap variants every event is forwarded to an optional delegate, so a
 * null delegate just drops events. Native and banner callbacks take no action on any event. All
 * methods are static and share no state.
 */
package com.valtavo.lib.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

import java.util.Objects;

/**
 * A final holder of static helpers with no fields, so callers never need an instance.
 */
public final class AdsLogger {

    /**
     * A null error makes the method return at once.
     */
    public static void logLoadError(@Nullable LoadAdError error) {
        if (error == null) return;
        Objects.toString(error.getMessage());
    }

    /**
     * Does nothing for a null ad. Otherwise it sets on the ad a callback that forwards each of the
     * five events to delegate. A later setAdEventCallback call on the same ad would install a
     * different callback in place of this one, so a caller who wants its own handling should pass
     * it here as delegate.
     */
    public static void attachInterstitialLogger(InterstitialAd ad, String tag, @Nullable InterstitialAdEventCallback delegate) {
        if (ad == null) return;
        final String adUnitId = ad.getAdUnitId();
        ad.setAdEventCallback(new InterstitialAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
                // delegate is captured from the enclosing call and checked on every event, so a
                // null delegate makes each event a no-op.
                if (delegate != null) delegate.onAdClicked();
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
                if (delegate != null) delegate.onAdDismissedFullScreenContent();
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
                // The error object reaches the delegate unchanged.
                if (delegate != null) delegate.onAdFailedToShowFullScreenContent(error);
            }

            
            @Override
            public final void onAdImpression() {
                if (delegate != null) delegate.onAdImpression();
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
                if (delegate != null) delegate.onAdShowedFullScreenContent();
            }
        });
    }

    /**
     * The same forwarding as attachInterstitialLogger, but for a rewarded ad. Only the five
     * overridden events are passed on to delegate.
     */
    public static void attachRewardedLogger(RewardedAd ad, String tag, @Nullable RewardedAdEventCallback delegate) {
        if (ad == null) return;
        final String adUnitId = ad.getAdUnitId();
        ad.setAdEventCallback(new RewardedAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
                if (delegate != null) delegate.onAdClicked();
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
                // The dismissal is forwarded as is; no state is kept between events.
                if (delegate != null) delegate.onAdDismissedFullScreenContent();
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
                if (delegate != null) delegate.onAdFailedToShowFullScreenContent(error);
            }

            
            @Override
            public final void onAdImpression() {
                if (delegate != null) delegate.onAdImpression();
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
                if (delegate != null) delegate.onAdShowedFullScreenContent();
            }
        });
    }

    /**
     * Sets a callback on the native ad whose five handlers are empty. There is no delegate
     * parameter, so none of these events reach other code through this callback.
     */
    public static void attachNativeLogger(NativeAd ad, String tag) {
        if (ad == null) return;
        ad.setAdEventCallback(new NativeAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
            }

            
            @Override
            public final void onAdImpression() {
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
            }
        });
    }

    /**
     * The banner counterpart of attachNativeLogger: a null ad is ignored, and every installed
     * handler has an empty body.
     */
    public static void attachBannerLogger(BannerAd ad, String tag) {
        if (ad == null) return;
        ad.setAdEventCallback(new BannerAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
            }

            
            @Override
            public final void onAdImpression() {
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
            }
        });
    }

    /**
     * Unlike the attach methods, this touches no ad. Each call returns a new forwarding callback
     * that the caller must set on an app-open ad. With a null delegate the returned callback
     * ignores every event.
     */
    public static AppOpenAdEventCallback wrapAppOpenCallback(String tag, @Nullable AppOpenAdEventCallback delegate) {
        return new AppOpenAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
                if (delegate != null) delegate.onAdClicked();
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
                if (delegate != null) delegate.onAdDismissedFullScreenContent();
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
                // The error is handed on without inspection.
                if (delegate != null) delegate.onAdFailedToShowFullScreenContent(error);
            }

            
            @Override
            public final void onAdImpression() {
                if (delegate != null) delegate.onAdImpression();
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
                if (delegate != null) delegate.onAdShowedFullScreenContent();
            }
        };
    }

    /**
     * Behaves like attachRewardedLogger's callback but needs no ad. The caller decides where the
     * returned callback is installed.
     */
    public static RewardedAdEventCallback wrapRewardedCallback(String safeTag, @Nullable RewardedAdEventCallback delegate) {
        return new RewardedAdEventCallback() {
            
            @Override
            public final void onAdClicked() {
                if (delegate != null) delegate.onAdClicked();
            }

            
            @Override
            public final void onAdDismissedFullScreenContent() {
                if (delegate != null) delegate.onAdDismissedFullScreenContent();
            }

            
            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
                if (delegate != null) delegate.onAdFailedToShowFullScreenContent(error);
            }

            
            @Override
            public final void onAdImpression() {
                // The impression is passed through only when a delegate was supplied.
                if (delegate != null) delegate.onAdImpression();
            }

            
            @Override
            public final void onAdShowedFullScreenContent() {
                if (delegate != null) delegate.onAdShowedFullScreenContent();
            }
        };
    }
}
