/*
 * Runnable created by a SplashActivity$3 instance that reloads settings through that object's
 * activity field. Every kind, including values outside 0 to 2, calls loadSettings, so kind only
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
        int i = this.kind;

        SplashActivity splashActivity$3 = this.owner;
        switch (i) {

            case 0:
                splashActivity$3.loadSettings();

                return;

            case 1:
                splashActivity$3.loadSettings();

                return;

            case 2:
                splashActivity$3.loadSettings();

                return;

            default:
                splashActivity$3.loadSettings();

                return;
        }
    }
}
