package com.valtavo.lib.feature.naviagation;

import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.valtavo.lib.App;
import com.valtavo.lib.dialog.CodeBuyDialog;
import com.valtavo.lib.view.ProSelectedDialog;

/**
 * Bridges ad and dialog callbacks back to the navigation activity; the dialog passed in must be a
 * ProServerDialog or the casts fail.
 */
public final class ProRewardListener implements CodeBuyDialog.CodeBuyListener, OnUserEarnedRewardListener, App.OnRewardedAdLoadedCallback {
    public final ProSelectedDialog dialog;

    public ProRewardListener(ProSelectedDialog dialog) {
        this.dialog=dialog;
    }
    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
		((ProServerDialog) this.dialog).activity.rewardEarned = true;
    }
    @Override
    public void openCodeActivation() {
        ((ProServerDialog) this.dialog).activity.presenter.openCodeActivation();
    }

}
