/*
 * Handles load results for the first rewarded slot. A failure clears App.rewardedAd, sets
 * rewardedLoadFailed, increments rewardedRetryCount and calls App.loadRewardedAd, which waits 15 s
 * and stops at a count of 5. A success stores the ad, clears the flag and attaches a logger.
 */
package com.valtavo.lib

import android.content.Context

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.valtavo.lib.util.AdsLogger

class RewardedAdLoadCallback internal constructor(
    private val appContext: Context?,
    rewardedId: String?
) : AdLoadCallback<RewardedAd> {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        App.rewardedAd = null
        App.rewardedLoadFailed = true
        App.rewardedRetryCount++
        AdsLogger.logLoadError(adError)

        App.loadRewardedAd(appContext)
    }

    override fun onAdLoaded(ad: RewardedAd) {
        App.rewardedAd = ad
        App.rewardedLoadFailed = false
        ad.getResponseInfo()
        AdsLogger.attachRewardedLogger(ad, "REWARDED", null)
    }
}
