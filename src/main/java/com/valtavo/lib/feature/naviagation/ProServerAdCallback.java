package com.valtavo.lib.feature.naviagation;

import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.valtavo.lib.data.pojo.Server;

/**
 * Event callback of the rewarded ad shown from ProServerDialog: once the ad is closed,
 * NavigationRunnable kind 0 selects the server if the reward was earned.
 */
public final class ProServerAdCallback implements RewardedAdEventCallback {
    public final ProServerDialog dialog;
    public final Server server;

    public ProServerAdCallback(ProServerDialog dialog, Server server) {
        this.dialog = dialog;
        this.server = server;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        new Handler(Looper.getMainLooper()).post(new NavigationRunnable(0, this, server));
    }
}
