/*
 * Wires AppModule into a component built through builder().applicationInject(app).build().
 * initialize wraps each module method in a DoubleCheck provider, so each object is created lazily
 * on its first get and then reused; getting the repository first builds its whole chain of
 * context, client, ApiService, database, DAOs and preferences. inject(App) hands the App a
 * dispatching injector for five activity classes, an empty one for services, and the shared
 * SettingPreferences. NavigationActivity and PaywallActivity also receive a fragment injector
 * covering eight fragment classes. Presenters are built anew on each injection, not cached.
 */
package com.valtavo.lib.injection;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.api.ApiService;
import com.valtavo.lib.data.local.HistoryDao;
import com.valtavo.lib.data.local.VpnDB;
import com.valtavo.lib.data.local.VpnDao;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.feature.banner.BannerActivity;
import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.dashboard.DashboardPresenterImpl;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.naviagation.NavigationPresenterImpl;
import com.valtavo.lib.feature.paywall.PaywallActivity;
import com.valtavo.lib.feature.paywall.PaywallModule;
import com.valtavo.lib.feature.paywall.PaywallModule_ProvidePresenterFactory;
import com.valtavo.lib.feature.removead.RemoveAdFragment;
import com.valtavo.lib.feature.removead.RemoveAdPresenter;
import com.valtavo.lib.feature.serverlist.ServerListFragment;
import com.valtavo.lib.feature.settings.PrivacySettingsActivity;
import com.valtavo.lib.feature.settings.SettingFragment;
import com.valtavo.lib.feature.settings.SettingModule;
import com.valtavo.lib.feature.settings.SettingModule_ProvideSettingPresenterFactory;
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.feature.vpndiagnostics.GpsMockFragment;
import com.valtavo.lib.feature.vpndiagnostics.SpeedTestFragment;
import com.valtavo.lib.feature.vpndiagnostics.VpnDiagnosticsFragment;
import com.valtavo.lib.feature.vpndiagnostics.VpnDiagnosticsPresenterImpl;
import com.valtavo.lib.feature.vpndiagnostics.WebRtcCheckFragment;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

/** Implementation of {@link AppComponent}, in the form Dagger's annotation processor generates. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerAppComponent implements AppComponent {
    // Set once in initialize and read on every injection; each holds the lazy, cached provider of
    // one module method.
    private Provider<App> applicationProvider;
    private Provider<Context> provideContextProvider;
    private Provider<Gson> provideGsonProvider;
    private Provider<SettingPreferences> provideSettingPreferencesProvider;
    private Provider<Preferences> providePreferencesProvider;
    private Provider<okhttp3.OkHttpClient> provideOkHttpClientProvider;
    private Provider<ApiService> provideApiServiceProvider;
    private Provider<VpnDB> provideVpnDBProvider;
    private Provider<VpnDao> provideVpnDaoProvider;
    private Provider<HistoryDao> provideHistoryDaoProvider;
    private Provider<Repository> provideRepositoryProvider;

    // Only Builder.build calls this, after checking that the App was supplied.
    private DaggerAppComponent(AppModule appModule, App application) {
        initialize(appModule, application);
    }

    public static AppComponent.Builder builder() {
        return new Builder();
    }

    // The lambdas read the provider fields when get is called, not when they are created, so the
    // order of assignment only needs every field set before the first get, which happens after
    // initialize returns.
    private void initialize(final AppModule appModule, final App application) {
        // The App is already a single instance, so it is wrapped directly without DoubleCheck.
        applicationProvider = InstanceFactory.create(application);
        // DoubleCheck runs the lambda once, under a lock, on the first get and returns the same
        // object afterwards, which is what makes @Singleton hold here.
        provideContextProvider = DoubleCheck.provider(() -> appModule.provideContext(applicationProvider.get()));
        provideGsonProvider = DoubleCheck.provider(appModule::provideGson);
        provideSettingPreferencesProvider = DoubleCheck.provider(() -> appModule.provideSettingPreferences(provideContextProvider.get(), provideGsonProvider.get()));
        providePreferencesProvider = DoubleCheck.provider(() -> appModule.providePreferences(provideContextProvider.get()));
        provideOkHttpClientProvider = DoubleCheck.provider(appModule::provideOkHttpClient);
        // The cached ApiService keeps the base url that Preferences held at its first get.
        provideApiServiceProvider = DoubleCheck.provider(() -> appModule.provideApiService(provideOkHttpClientProvider.get(), provideGsonProvider.get(), providePreferencesProvider.get()));
        provideVpnDBProvider = DoubleCheck.provider(() -> appModule.provideVpnDB(provideContextProvider.get()));
        provideVpnDaoProvider = DoubleCheck.provider(() -> appModule.provideVpnDao(provideVpnDBProvider.get()));
        provideHistoryDaoProvider = DoubleCheck.provider(() -> appModule.provideHistoryDao(provideVpnDBProvider.get()));
        provideRepositoryProvider = DoubleCheck.provider(() -> appModule.provideRepository(provideContextProvider.get(), provideApiServiceProvider.get(), provideVpnDaoProvider.get(), provideHistoryDaoProvider.get(), providePreferencesProvider.get(), provideOkHttpClientProvider.get()));
    }

    @Override
    public void inject(App app) {
        // Activity factories are keyed by class; the second, empty map adds no further entries.
        app.activityInjector = DispatchingAndroidInjector_Factory.newInstance(activityInjectorFactories(), Collections.emptyMap());
        // No service factories exist, so a Service passed to this injector finds no factory for
        // its class.
        app.serviceInjector = DispatchingAndroidInjector_Factory.<Service>newInstance(Collections.emptyMap(), Collections.emptyMap());
        // The App gets the same SettingPreferences instance that activities and fragments receive.
        app.settingPreferences = provideSettingPreferencesProvider.get();
    }

    // Capacity 5 matches the five entries; each entry's provider creates a fresh MembersInjector,
    // and its lambda reads the singleton providers only when injection runs.
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> activityInjectorFactories() {
        return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(5)
                .put(SplashActivity.class, () -> new MembersInjector<SplashActivity>(instance -> {
                    instance.repository = provideRepositoryProvider.get();
                    instance.settingPreferences = provideSettingPreferencesProvider.get();
                }))
                .put(NavigationActivity.class, () -> new MembersInjector<NavigationActivity>(instance -> {
                    instance.settingPreferences = provideSettingPreferencesProvider.get();
                    instance.repository = provideRepositoryProvider.get();
                    // A new NavigationPresenterImpl is created per injected activity; only its
                    // repository is shared.
                    instance.presenter = new NavigationPresenterImpl(provideRepositoryProvider.get());
                    // Each activity injection builds its own dispatching fragment injector from
                    // the same factory map.
                    instance.fragmentInjector = fragmentInjector();
                }))
                .put(PaywallActivity.class, () -> new MembersInjector<PaywallActivity>(instance -> {
                    instance.fragmentInjector = fragmentInjector();
                    instance.repository = provideRepositoryProvider.get();
                }))
                .put(PrivacySettingsActivity.class, () -> new MembersInjector<PrivacySettingsActivity>(instance ->
                        instance.preferences = provideSettingPreferencesProvider.get()))
                .put(BannerActivity.class, () -> new MembersInjector<BannerActivity>(instance ->
                        instance.repository = provideRepositoryProvider.get()))
                .build();
    }

    private DispatchingAndroidInjector<Fragment> fragmentInjector() {
        return DispatchingAndroidInjector_Factory.newInstance(fragmentInjectorFactories(), Collections.emptyMap());
    }

    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> fragmentInjectorFactories() {
        // Capacity 8 matches the eight fragment classes below.
        return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(8)
                .put(DashboardFragment.class, () -> new MembersInjector<DashboardFragment>(instance -> {
                    instance.presenter = new DashboardPresenterImpl(providePreferencesProvider.get(), provideSettingPreferencesProvider.get(), provideRepositoryProvider.get());
                    instance.repository = provideRepositoryProvider.get();
                    // requireActivity throws when the fragment is not attached, so this injection
                    // must run after attachment.
                    instance.activityContext = instance.requireActivity();
                    instance.settings = provideSettingPreferencesProvider.get();
                }))
                .put(SettingFragment.class, () -> new MembersInjector<SettingFragment>(instance -> {
                    // The generated factory is built with a fresh SettingModule and the singleton
                    // providers, and get yields a presenter for this fragment only.
                    instance.presenter = new SettingModule_ProvideSettingPresenterFactory(new SettingModule(), provideRepositoryProvider, provideSettingPreferencesProvider).get();
                    instance.activityContext = instance.requireActivity();
                }))
                .put(ServerListFragment.class, () -> new MembersInjector<ServerListFragment>(instance -> {
                    instance.repository = provideRepositoryProvider.get();
                    instance.settings = provideSettingPreferencesProvider.get();
                }))
                .put(RemoveAdFragment.class, () -> new MembersInjector<RemoveAdFragment>(instance -> {
                    // The factory's result is cast, so a presenter that is not a RemoveAdPresenter
                    // fails here with a ClassCastException.
                    instance.presenter = (RemoveAdPresenter) new PaywallModule_ProvidePresenterFactory(new PaywallModule()).get();
                    instance.repository = provideRepositoryProvider.get();
                }))
                .put(VpnDiagnosticsFragment.class, () -> new MembersInjector<VpnDiagnosticsFragment>(instance -> {
                    // Each injection builds a new presenter from the singleton repository, setting
                    // preferences and application context.
                    instance.presenter = new VpnDiagnosticsPresenterImpl(provideRepositoryProvider.get(), provideSettingPreferencesProvider.get(), provideContextProvider.get());
                    instance.settingPreferences = provideSettingPreferencesProvider.get();
                }))
                .put(SpeedTestFragment.class, () -> new MembersInjector<SpeedTestFragment>(instance -> { }))
                .put(WebRtcCheckFragment.class, () -> new MembersInjector<WebRtcCheckFragment>(instance -> { }))
                .put(GpsMockFragment.class, () -> new MembersInjector<GpsMockFragment>(instance -> { }))
                .build();
    }

    /** One subcomponent per injected class: its factory and its members injection. */
    private static final class MembersInjector<T> implements AndroidInjector.Factory<T>, AndroidInjector<T> {
        /**
         * The field assignments for one class, run on each inject.
         */
        private final dagger.MembersInjector<T> members;

        MembersInjector(dagger.MembersInjector<T> members) {
            this.members = members;
        }

        /**
         * Returns itself, so one object serves every instance of its class; it keeps no
         * per-instance state, and a null instance is rejected with a NullPointerException.
         */
        @Override
        public AndroidInjector<T> create(T instance) {
            Preconditions.checkNotNull(instance);
            return this;
        }

        @Override
        public void inject(T instance) {
            members.injectMembers(instance);
        }
    }

    // Holds the App until build; applicationInject must be called before build.
    private static final class Builder implements AppComponent.Builder {
        private App application;

        @Override
        public Builder applicationInject(App app) {
            // A null App is rejected at once instead of failing later inside a provider.
            this.application = Preconditions.checkNotNull(app);
            return this;
        }

        @Override
        public AppComponent build() {
            // Throws IllegalStateException when applicationInject was never called.
            Preconditions.checkBuilderRequirement(application, App.class);
            // AppModule holds no fields, so a fresh instance per component behaves the same as a
            // shared one.
            return new DaggerAppComponent(new AppModule(), application);
        }
    }
}
