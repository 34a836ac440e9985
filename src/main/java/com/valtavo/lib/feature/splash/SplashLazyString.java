/*
 * Lazy providers for the splash: type 0 triggers an error screen and yields null, and any other
 * type returns the stored emergency config.
 */
package com.valtavo.lib.feature.splash;

import kotlin.jvm.functions.Function0;

/** Providers used by the splash: an error trigger, or the stored config string (fetching it when missing). */
public final class SplashLazyString implements Function0 {

    public final /* synthetic */ int type;
    public final /* synthetic */ SplashActivity activity;

    public /* synthetic */ SplashLazyString(SplashActivity splashActivity, int i) {
        this.type = i;
        this.activity = splashActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.type;
        // Stays null, so both the type 0 branch and an empty config yield null.
        String str = null;
        SplashActivity splashActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SplashActivity.STATE;
                splashActivity.showError(4405);
                return null;
            default:
                String config = splashActivity.repository.getEmergencyConfig();
                // An empty stored config starts a remote fetch, and this call then returns null,
                // never the empty string.
                if (config.isEmpty()) {
                    splashActivity.remoteConfigHelper.fetchConfig(splashActivity);
                }
                return !config.isEmpty() ? config : str;
        }
    }
}
