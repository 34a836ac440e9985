/*
 * Handles load results for the second rewarded slot, the one tied to the pro listener. A failure
 * clears App.rewardedAd2, sets the failure flag, counts a retry and calls App.loadRewardedAdForPro
 * again, which then waits 15 s and stops once 5 failures are counted.
 */
package com.valtavo.lib

import ads_mobile_sdk.DeferredTask

import android.content.Context

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.valtavo.lib.feature.naviagation.ProRewardListener
import com.valtavo.lib.util.AdsLogger

internal class ProRewardedAdLoadCallback internal constructor(
    rewardedId: String?,
    private val appContext: Context?,
    private val listener: ProRewardListener?
) : AdLoadCallback<RewardedAd> {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        App.rewardedAd2 = null
        App.rewardedLoadFailed2 = true
        App.rewardedRetryCount2++
        AdsLogger.logLoadError(adError)

        App.loadRewardedAdForPro(appContext, listener)
    }

    override fun onAdLoaded(ad: RewardedAd) {
        App.rewardedAd2 = ad

        App.rewardedLoadFailed2 = false

        ad.getResponseInfo()
        AdsLogger.attachRewardedLogger(
            ad,
            "REWARDED_2",
            null
        )
        // Tells the listener on the main thread only after the ad is stored and the failure flag
        // is cleared.
        App.runOnMainThread(DeferredTask(listener, 15))
    }
}
