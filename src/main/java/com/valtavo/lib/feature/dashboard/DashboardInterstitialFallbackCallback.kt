/*
 * Event callback for the second interstitial ad. Both the shown and the failed-to-show events only
 * post a task to the main thread through App.runOnMainThread, and the callback keeps no state.
 */
package com.valtavo.lib.feature.dashboard

import androidx.annotation.NonNull
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.valtavo.lib.App

/**
 * Installed by DashboardFragment.loadAds as App.interstitialCallback2 and handed to AdsLogger
 * together with App.interstitialAd2.
 */
internal class DashboardInterstitialFallbackCallback : InterstitialAdEventCallback {
    override fun onAdShowedFullScreenContent() {
        App.runOnMainThread(androidx.room.AppTask(5))
    }

    override fun onAdFailedToShowFullScreenContent(@NonNull e: FullScreenContentError) {
        App.runOnMainThread(androidx.room.AppTask(6))
    }
}
