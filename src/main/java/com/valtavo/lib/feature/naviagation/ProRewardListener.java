/*
 * Gives the callbacks access to the PRO-server dialog's activity. An earned reward sets that
 * activity's rewardEarned flag, which NavigationRunnable kind 0 later checks. A code-buy request
 * opens the presenter's code activation.
 */
package com.valtavo.lib.feature.naviagation;

import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.valtavo.lib.App;
import com.valtavo.lib.dialog.CodeBuyDialog;

/**
 * Bridges ad and dialog callbacks of the PRO-server dialog back to the navigation activity.
 */
public final class ProRewardListener implements CodeBuyDialog.CodeBuyListener, OnUserEarnedRewardListener, App.OnRewardedAdLoadedCallback {
    public final ProServerDialog dialog;

    public ProRewardListener(ProServerDialog dialog) {
        this.dialog=dialog;
    }
    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
		this.dialog.activity.rewardEarned = true;
    }
    @Override
    public void openCodeActivation() {
        this.dialog.activity.presenter.openCodeActivation();
    }

}
