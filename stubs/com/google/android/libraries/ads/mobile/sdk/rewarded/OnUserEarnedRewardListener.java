// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// told when the user has earned the reward of a rewarded ad.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
