package com.valtavo.lib.injection;

import com.valtavo.lib.App;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;
import dagger.android.support.AndroidSupportInjectionModule;

/** The application's graph; DaggerAppComponent is its implementation, written as Dagger would generate it. */
@Singleton
@Component(modules = {AndroidInjectionModule.class, AndroidSupportInjectionModule.class, AppModule.class})
public interface AppComponent {
    void inject(App app);

    @Component.Builder
    interface Builder {
        @BindsInstance
        Builder applicationInject(App app);

        AppComponent build();
    }
}
