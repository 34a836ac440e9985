/*
 * Reacts to events of the main interstitial ad by posting work to the main thread through
 * App.runOnMainThread: an AdCloseTask built with this callback once the ad shows, and a separate
 * task when it fails to show.
 */
package com.valtavo.lib.feature.dashboard

import androidx.annotation.NonNull
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.valtavo.lib.App

/**
 * Installed by DashboardFragment.loadAds as App.interstitialCallback and handed to AdsLogger
 * together with App.interstitialAd.
 */
internal class DashboardInterstitialCallback(val fragment: DashboardFragment) : InterstitialAdEventCallback {
    override fun onAdShowedFullScreenContent() {
        App.runOnMainThread(AdCloseTask(this, 0))
    }

    override fun onAdFailedToShowFullScreenContent(@NonNull e: FullScreenContentError) {
        App.runOnMainThread(androidx.room.AppTask(4))
    }
}
