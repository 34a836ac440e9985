package com.valtavo.lib.feature.dashboard

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.play.core.review.ReviewInfo
import com.valtavo.lib.dialog.ErrorProDialog

/**
 * The dashboard's answers to three callers: the review request (a ReviewInfo starts the review
 * flow), the pro error dialog's free choice (the user goes on as a free user) and the rewarded
 * ad's reward (one more hour of session).
 */
class DashboardRewardListener(val fragment: DashboardFragment) : OnCompleteListener<ReviewInfo>,
    ErrorProDialog.FreeVersionListener, OnUserEarnedRewardListener {

    override fun onComplete(task: Task<ReviewInfo>) {
        if (!task.isSuccessful) return
        val info = task.result
        fragment.reviewInfo = info
        val host = fragment.activity ?: return
        fragment.reviewManager?.launchReviewFlow(host, info)
    }

    override fun onFree() {
        fragment.repository.setSubscriptionStatus(0)
        fragment.presenter.updateStatus()
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        fragment.recordAdsSession()
    }
}
