package com.valtavo.lib.feature.dashboard

import android.content.DialogInterface

/** "Watch ad" of the add-time question: the reward is wanted and the ad may show now. */
class DashboardWatchAdListener(val fragment: DashboardFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.rewardPending = true
        fragment.rewardReady = true
        fragment.showRewardedAd()
    }
}
