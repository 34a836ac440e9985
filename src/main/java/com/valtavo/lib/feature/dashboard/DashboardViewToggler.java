/*
 * Handles banner ad outcomes for the dashboard fragment: kind 0 resets the shared retry count and
 * shows the banner, any other kind retries the load or hides the banner; exceptions in either are
 * swallowed.
 */
package com.valtavo.lib.feature.dashboard;

import android.view.View;

import com.valtavo.lib.App;

public final class DashboardViewToggler implements Runnable {
    public final int kind;
    public final DashboardFragment fragment;

    public DashboardViewToggler(DashboardFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        DashboardFragment callback = this.fragment;
        switch (kind) {
            case 0:
                DashboardFragment dashboardFragment = callback;
                try {
                    App.nativeRetryCount = 0;
                    if (dashboardFragment.bannerAdView != null) {
                        dashboardFragment.bannerAdView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                DashboardFragment retryFragment = callback;
                try {
                    // Retry loading the banner up to three times, then hide it.
                    if (App.nativeRetryCount < 3) {
                        App.nativeRetryCount++;
                        retryFragment.loadBannerAd();
                    } else if (retryFragment.bannerAdView != null) {
                        retryFragment.bannerAdView.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
