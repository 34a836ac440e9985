/*
 * Finishes an app-open ad display. It clears AppOpenManager's loaded ad and showing flag, notifies
 * the dismiss listener and starts loading the next ad.
 */
package com.valtavo.lib;

public final class AppOpenDismissRunnable implements Runnable {
    public final int mode;

    public AppOpenDismissRunnable(AppOpenManager manager, AppOpenManager.AdDismissListener listener, int mode) {
        this.mode = mode;
        this.owner = manager;
        this.listener = listener;
    }

    public final AppOpenManager owner;
    public final AppOpenManager.AdDismissListener listener;

    @Override
    public void run() {
        // The two modes differ only in order. Mode 0 clears the state before notifying; any other
        // mode notifies first, so the listener still sees the old loadedAd and isAdShowing values.
        switch (mode) {
            case 0: {
                AppOpenManager manager = this.owner;
                AppOpenManager.AdDismissListener listener = this.listener;
                manager.loadedAd = null;
                AppOpenManager.isAdShowing = false;
                AppOpenManager.notifyDismissed(listener);
                // In both modes loadAd runs last, after loadedAd has been cleared.
                manager.loadAd();
                break;
            }
            default: {
                AppOpenManager manager = this.owner;
                AppOpenManager.AdDismissListener listener = this.listener;
                AppOpenManager.notifyDismissed(listener);
                manager.loadedAd = null;
                AppOpenManager.isAdShowing = false;
                manager.loadAd();
                break;
            }
        }
    }
}
