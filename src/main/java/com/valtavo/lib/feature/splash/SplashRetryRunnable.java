/*
 * Runnable created by SplashActivity.onSettingsFailed that reloads settings through its owner
 * activity. Every kind, including values outside 0 to 2, calls loadSettings, so kind only
 * tells instances apart.
 */
package com.valtavo.lib.feature.splash;

public final class SplashRetryRunnable implements Runnable {
    public final int kind;
    public final SplashActivity owner;

    public SplashRetryRunnable(SplashActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each branch, the default included, makes the same call.
        switch (kind) {

            case 0:
                owner.loadSettings();

                return;

            case 1:
                owner.loadSettings();

                return;

            case 2:
                owner.loadSettings();

                return;

            default:
                owner.loadSettings();

                return;
        }
    }
}
