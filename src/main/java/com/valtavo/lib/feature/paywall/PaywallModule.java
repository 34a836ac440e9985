package com.valtavo.lib.feature.paywall;

import com.valtavo.lib.feature.removead.RemoveAdPresenter;

import dagger.Module;
import dagger.Provides;

/** Provides the presenter of the remove-ads paywall; PaywallModule_ProvidePresenterFactory is its factory. */
@Module
public class PaywallModule {

    @Provides
    public RemoveAdPresenter providePresenter() {
        return new PaywallPresenterImpl();
    }
}
