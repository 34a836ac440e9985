package com.valtavo.lib.feature.naviagation;

import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.dialog.CodeBuyDialog;
import com.valtavo.lib.view.ProSelectedDialog;

/**
 * The PRO-server dialog of NavigationActivity.selectServer: watch a rewarded ad
 * (RewardAdClickListener), buy a code (CodeBuyDialog) or close (DismissClickListener). The
 * rewarded ad is preloaded as soon as the dialog is built.
 */
public final class ProServerDialog extends ProSelectedDialog {
    public final NavigationActivity activity;

    public ProServerDialog(NavigationActivity activity, Server server) {
        super(activity);
        this.activity = activity;
        setButton(BUTTON_POSITIVE, activity.getString(R.string.pro_watch_ad), new RewardAdClickListener(this, server));
        setButton(BUTTON_NEUTRAL, activity.getString(R.string.pro_buy_code), (dialog, which) -> new CodeBuyDialog(activity, new ProRewardListener(this)).show());
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DismissClickListener());
        App.loadRewardedAdForPro(activity, new ProRewardListener(this));
    }
}
