/*
 * Two app-own listeners. With (tag, ad unit, listener): the reward listener handed to
 * RewardedAd.show, which logs the reward under the tag and passes it on. With (target, kind),
 * kind 29: the restart of the dashboard's ErrorAppDialog (ReserveHelper), which starts the app
 * over from the splash screen.
 */
package ads_mobile_sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.valtavo.lib.dialog.ErrorAppDialog;
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.util.ReserveHelper;

public final class RewardAndRestartListener implements OnUserEarnedRewardListener, ErrorAppDialog.RestartListener {
    public final Object target;
    public final int kind;
    public final String tag;
    public final String adUnitId;

    public RewardAndRestartListener(String tag, String adUnitId, OnUserEarnedRewardListener listener) {
        this.tag = tag;
        this.adUnitId = adUnitId;
        this.target = listener;
        this.kind = 0;
    }

    public RewardAndRestartListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
        this.tag = null;
        this.adUnitId = null;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        Log.d(tag, "onUserEarnedReward " + adUnitId);
        if (target != null) {
            ((OnUserEarnedRewardListener) target).onUserEarnedReward(rewardItem);
        }
    }

    @Override
    public void onRestart() {
        ReserveHelper helper = (ReserveHelper) target;
        Activity activity = helper.activity;
        helper.dialogShown = false;
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
