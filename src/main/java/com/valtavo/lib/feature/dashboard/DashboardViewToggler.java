package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.App;

/**
 * Kind 0 handles a banner that loaded, any other kind a banner that failed.
 */
public final class DashboardViewToggler implements Runnable {
    public final int kind;
    public final DashboardFragment$6 fragment;

    public DashboardViewToggler(DashboardFragment$6 callback, int kind) {
        this.kind = kind;
        this.fragment = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        DashboardFragment$6 callback = this.fragment;
        switch (kind) {
            case 0:
                DashboardFragment dashboardFragment = callback.this$0;
                try {
                    // A successful load resets the retry budget, so later failures get three new
                    // attempts.
                    dashboardFragment.disconnectPending = true;
                    App.nativeRetryCount = 0;
                    if (dashboardFragment.bannerAdView != null) {
                        // 0 is View.VISIBLE and 8 is View.GONE.
                        dashboardFragment.bannerAdView.setVisibility(0);
                    }
                    if (dashboardFragment.loadingContainer != null) {
                        dashboardFragment.loadingContainer.setVisibility(8);
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                DashboardFragment retryFragment = callback.this$0;
                retryFragment.disconnectPending = false;
                try {
                    // Retry loading the banner up to three times, then hide it.
                    if (App.nativeRetryCount < 3) {
                        App.nativeRetryCount++;
                        retryFragment.loadBannerAd();
                    } else if (retryFragment.bannerAdView != null) {
                        retryFragment.bannerAdView.setVisibility(8);
                    }
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
