/*
 * Application-wide objects of the Dagger graph: the application context, Gson, both preference
 * classes, the REST client and API, the Room database with its DAOs (migrations 20->21 and
 * 21->22 registered), and the repository.
 */
package com.valtavo.lib.injection;

import android.content.Context;

import androidx.room.Room;

import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.api.ApiService;
import com.valtavo.lib.data.local.HistoryDao;
import com.valtavo.lib.data.local.VpnDB;
import com.valtavo.lib.data.local.VpnDao;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.data.repo.RepositoryImpl;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {

    @Provides
    @Singleton
    public Context provideContext(App app) {
        // The application context, not an activity, is handed out, so the long-lived singletons
        // that hold it never keep an activity alive.
        return app.getApplicationContext();
    }

    @Provides
    @Singleton
    public Gson provideGson() {
        return new Gson();
    }

    @Provides
    @Singleton
    public SettingPreferences provideSettingPreferences(Context context, Gson gson) {
        return new SettingPreferences(context, gson);
    }

    @Provides
    @Singleton
    public Preferences providePreferences(Context context) {
        return new Preferences(context);
    }

    @Provides
    @Singleton
    public OkHttpClient provideOkHttpClient() {
        // The same client instance goes to Retrofit below and to the repository, so both share its
        // settings and connection pool.
        return NetworkModule.createClient();
    }

    /** Built on the stored API base url; the repository rebuilds it when it switches url. */
    @Provides
    @Singleton
    public ApiService provideApiService(OkHttpClient client, Gson gson, Preferences preferences) {
        // Retrofit's baseUrl rejects a string that does not parse as an HTTP URL, so getLastUrl
        // must return one; the Rx adapter lets ApiService methods return RxJava 2 types, and the
        // converter decodes bodies with the shared Gson.
        return new Retrofit.Builder()
                .baseUrl(preferences.getLastUrl())
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService.class);
    }

    @Provides
    @Singleton
    public VpnDB provideVpnDB(Context context) {
        // The data lives in the file "vpn_database"; Room fails to open an older database whose
        // upgrade path is not covered by the registered migrations, since no destructive fallback
        // is set.
        return Room.databaseBuilder(context, VpnDB.class, "vpn_database")
                .addMigrations(VpnDB.MIGRATION_20_21, VpnDB.MIGRATION_21_22)
                .build();
    }

    @Provides
    @Singleton
    public VpnDao provideVpnDao(VpnDB database) {
        // Both DAOs come from the one singleton database, so they work on the same file.
        return database.getVpnDao();
    }

    @Provides
    @Singleton
    public HistoryDao provideHistoryDao(VpnDB database) {
        return database.getHistoryDao();
    }

    @Provides
    @Singleton
    public Repository provideRepository(Context context, ApiService apiService, VpnDao vpnDao,
            HistoryDao historyDao, Preferences preferences, OkHttpClient client) {
        // The repository gets the same ApiService, client and Preferences instances that the rest
        // of the graph uses.
        return new RepositoryImpl(context, apiService, vpnDao, historyDao, preferences, client);
    }
}
