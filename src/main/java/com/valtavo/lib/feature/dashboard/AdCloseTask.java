package com.valtavo.lib.feature.dashboard;

import com.google.android.libraries.ads.mobile.sdk.common.AdEventCallback;
import com.valtavo.lib.App;

/**
 * Runs after an ad is dismissed; kind 0 expects a DashboardInterstitialCallback, any other kind the
 * fragment's rewarded-ad callback.
 */
public final class AdCloseTask implements Runnable {
    public final int kind;
    public final AdEventCallback callback;

    public AdCloseTask(AdEventCallback adEventCallback, int kind) {
        this.kind = kind;
        this.callback = adEventCallback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        AdEventCallback adEventCallback = this.callback;
        switch (kind) {
            case 0:
                // Interstitial closed: load the next one and notify the presenter.
                DashboardInterstitialCallback interstitialCallback = (DashboardInterstitialCallback) adEventCallback;
                // The shown ad is cleared before reloading so the next load starts from an empty
                // slot.
                App.interstitialAd = null;
                App.loadInterstitialAd(App.instance);
                DashboardFragment dashboardFragment = interstitialCallback.getFragment();
                // The presenter is notified only while the fragment is attached, settings exist
                // and OpenVPN is the selected protocol.
                if (dashboardFragment.isAdded() && dashboardFragment.settings != null && dashboardFragment.settings.isOpenVpnSelected()) {
                    DashboardPresenter dashboardPresenter = dashboardFragment.presenter;
                    if (dashboardPresenter != null) {
                        dashboardPresenter.notifyVpnStopped();
                    }
                }
                break;
            default:
                // Rewarded ad closed: load the next one.
                App.rewardedAd = null;
                App.loadRewardedAd(App.instance);
                break;
        }
    }
}
