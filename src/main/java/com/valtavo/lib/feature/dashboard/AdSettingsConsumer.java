package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.data.pojo.AdSettings;

import io.reactivex.functions.Consumer;

/**
 * Fresh ad settings from presenter.fetchAdSettings: the presenter keeps them and the repository
 * caches them; a forced fetch (refreshAdSettings with a stale cache) then goes on like a fresh
 * cache, to the start server.
 */
public final class AdSettingsConsumer implements Consumer<AdSettings> {
    public final boolean force;
    public final DashboardPresenterImpl presenter;

    public AdSettingsConsumer(DashboardPresenterImpl presenter, boolean force) {
        this.force = force;
        this.presenter = presenter;
    }

    @Override
    public final void accept(AdSettings adSettings) {
        presenter.adSettings = adSettings;
        presenter.repository.saveAdSettings(adSettings);
        if (force) {
            presenter.connectToCachedServer();
        }
    }
}
