/*
 * Dagger factory for the paywall presenter: every get call builds a new PaywallPresenterImpl and
 * takes no settings from the held module.
 */
package com.valtavo.lib.feature.paywall;

import dagger.internal.Factory;

public final class PaywallModule_ProvidePresenterFactory implements Factory {
    public final PaywallModule module;

    public PaywallModule_ProvidePresenterFactory(PaywallModule paywallModule) {
        this.module = paywallModule;
    }

    @Override // javax.inject.Provider
    public Object get() {
        PaywallModule paywallModule = this.module;
        // Calling getClass makes a null module fail here with a NullPointerException before a
        // presenter is built.
        paywallModule.getClass();
        return new PaywallPresenterImpl();
    }
}
