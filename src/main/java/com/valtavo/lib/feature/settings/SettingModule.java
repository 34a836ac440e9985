package com.valtavo.lib.feature.settings;

import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.repo.Repository;

import dagger.Module;
import dagger.Provides;

/** Provides the settings presenter; SettingModule_ProvideSettingPresenterFactory is its factory. */
@Module
public class SettingModule {

    @Provides
    public SettingPresenter provideSettingPresenter(Repository repository, SettingPreferences preferences) {
        return new SettingPresenterImpl(repository, preferences);
    }
}
