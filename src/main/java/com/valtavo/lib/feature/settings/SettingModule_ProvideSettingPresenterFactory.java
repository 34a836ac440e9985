/*
 * A Dagger factory that builds a new SettingPresenterImpl on each get call. It takes a Repository
 * and SettingPreferences from their providers, so the two arrive already built and the presenter
 * only stores them.
 */
package com.valtavo.lib.feature.settings;

import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.repo.Repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingModule_ProvideSettingPresenterFactory implements Factory<SettingPresenter> {
    public final SettingModule module;

    public final Provider<Repository> repositoryProvider;

    public final Provider<SettingPreferences> preferencesProvider;

    public SettingModule_ProvideSettingPresenterFactory(
            SettingModule module, Provider<Repository> repositoryProvider,
            Provider<SettingPreferences> preferencesProvider) {
        this.module = module;
        this.repositoryProvider = repositoryProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public SettingPresenter get() {
        // The providers are queried on every call, so whether the repository and preferences are
        // shared between presenters depends on the providers.
        Repository repository = repositoryProvider.get();
        SettingPreferences preferences = preferencesProvider.get();
        return new SettingPresenterImpl(repository, preferences);
    }
}
