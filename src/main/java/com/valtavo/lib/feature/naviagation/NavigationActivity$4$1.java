package com.valtavo.lib.feature.naviagation;

import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.valtavo.lib.data.pojo.Server;

/**
 * Event callback of the rewarded ad shown from NavigationActivity$4: once the ad is closed,
 * NavigationRunnable kind 0 selects the server if the reward was earned.
 */
public final class NavigationActivity$4$1 implements RewardedAdEventCallback {
    public final NavigationActivity$4 val$b;
    public final Server server;

    public NavigationActivity$4$1(NavigationActivity$4 dialog, Server server) {
        this.val$b = dialog;
        this.server = server;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        new Handler(Looper.getMainLooper()).post(new NavigationRunnable(0, this, server));
    }
}
