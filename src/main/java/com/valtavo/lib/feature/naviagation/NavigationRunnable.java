/*
 * Deferred action whose kind is fixed at construction. Kind 0 applies a PRO-server choice, with a
 * ProServerAdCallback as target and the chosen Server as payload. Every other kind shows an
 * app-open ad over a NavigationActivity. Kind 0 reads the rewardEarned flag that ProRewardListener
 * sets, so the reward must be recorded before this runs.
 */
package com.valtavo.lib.feature.naviagation;

import android.os.Bundle;

import com.valtavo.lib.App;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.feature.dashboard.DashboardFragment;

public final class NavigationRunnable implements Runnable {
    public final int kind;
    public final Object target,payload;
    public NavigationRunnable(int kind ,Object target,Object payload) {
        this.kind=kind;
        this.target=target;
        this.payload=payload;
    }

    @Override
    public final void run() {
        switch (this.kind){
            case 0: {
                // Switch to the chosen server only when the reward was earned
                ProServerAdCallback rewardCallback = (ProServerAdCallback)this.target;
                Server server = (Server)this.payload;
                NavigationActivity activity = rewardCallback.dialog.activity;
                // Only when the flag is set does the server become the global selection and the
                // dashboard open with its ip under argument_server_ip. The flag is reset either
                // way, so one earned reward allows exactly one switch.
                if (activity.rewardEarned) {
                    App.selectedServerIp = server.getIp();
                    App.serverSelected = true;
                    App.selectedServer = server;
                    String ip = server.getIp();
                    Bundle args = new Bundle();
                    args.putString("argument_server_ip", ip);
                    DashboardFragment fragment = new DashboardFragment();
                    fragment.setArguments(args);
                    activity.showFragment(fragment);
                    activity.titleView.setText(2132017333);
                    activity.selectNavItem(activity.dashboardItem);
                }
                activity.rewardEarned = false;
                break;
            }
            default:
                NavigationActivity navigationActivity = (NavigationActivity)this.target;
                Bundle bundle = (Bundle)this.payload;
                // The ad is shown only over a live activity, with a kind 2 ActivationResultHandler
                // to handle its dismissal. For a finishing or destroyed activity, a null bundle
                // restores the last screen directly instead.
                if (!navigationActivity.isFinishing() && !navigationActivity.isDestroyed()) {
                    ((App) navigationActivity.getApplication()).appOpenManager.showAd(navigationActivity, new ActivationResultHandler(2, navigationActivity, bundle));
                } else if (bundle == null) {
                    navigationActivity.restoreLastScreen();
                }
                break;
        }
    }
}
