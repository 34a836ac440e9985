package com.valtavo.lib.data.repo;

import ads_mobile_sdk.cu3;
import ads_mobile_sdk.rv3;
import ads_mobile_sdk.tt3;
import ads_mobile_sdk.yu3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.api.ApiMainService;
import com.valtavo.lib.data.api.ApiService;
import com.valtavo.lib.data.firestore.FirestoreDataSource;
import com.valtavo.lib.data.local.HistoryDao;
import com.valtavo.lib.data.local.VpnDao;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.pojo.ErrorResponse;
import com.valtavo.lib.data.pojo.GetProRequest;
import com.valtavo.lib.data.pojo.HistoryItem;
import com.valtavo.lib.data.pojo.ReserveUrls;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.feature.vpndiagnostics.DelayedIntentLauncher;
import com.valtavo.lib.injection.NetworkModule;
import com.valtavo.lib.pem.PemHeader;

import de.blinkt.openvpn.core.BuildConfig;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.completable.CompletableCreate;
import io.reactivex.internal.operators.completable.CompletableOnErrorComplete;
import io.reactivex.internal.operators.flowable.FlowableFromCallable;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.operators.single.SingleDoOnError;
import io.reactivex.internal.operators.single.SingleDoOnSuccess;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleFlatMapCompletable;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.internal.operators.single.SingleOnErrorReturn;
import io.reactivex.internal.operators.single.SingleResumeNext;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.firestore.ShortcodeLookup;

import handlers.IndexedCallback;

import callbacks.GenericAction;
import callbacks.RepositoryFunction;
import callbacks.ResultFunction;
import callbacks.ServerListCallable;

public class RepositoryImpl implements Repository {
    public ApiMainService mainApiService;
    public volatile FirestoreDataSource firestoreDataSource;
    public boolean urlLocked = false;
    public final Context context;
    public ApiService apiService;
    public final VpnDao vpnDao;
    public final HistoryDao historyDao;
    public final Preferences preferences;
    public final OkHttpClient httpClient;
    public final SettingPreferences settingPreferences;
    public int reserveUrlIndex;
    public int configUrlIndex;

    public RepositoryImpl(Context context, ApiService apiService, VpnDao vpnDao, HistoryDao historyDao, Preferences preferences, OkHttpClient okHttpClient) {
        this.context = context;
        this.apiService = apiService;
        this.vpnDao = vpnDao;
        this.historyDao = historyDao;
        this.preferences = preferences;
        this.httpClient = okHttpClient;
        this.settingPreferences = new SettingPreferences(context, new Gson());
        this.reserveUrlIndex = 0;
        this.configUrlIndex = 0;
    }

    /**
     * Joins with commas and leaves no trailing comma. An empty list gives "".
     */
    public static String join(ArrayList arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int n = 0; n < arrayList.size(); n++) {
            stringBuilder.append((String) arrayList.get(n));
            if (n < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public final void updateLastUrl(String url) {
        // Once setManualUrl sets the lock, updates from elsewhere are ignored. Nothing in this
        // class clears the lock.
        if (!urlLocked) {
            saveLastUrl(url);
        }
    }

    @Override
    public final Single<AdSettings> fetchAdSettings() {
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            Single single = getFirestoreDataSource().getAdSettings(appName, false);
            GenericAction onSuccess = new GenericAction(8);
            return new SingleDoOnSuccess<>(single, onSuccess);
        }
        Single single = apiService.getAdSettings(App.configVersion.concat("-settings"));
        RepositoryFunction onError = new RepositoryFunction(this, 8);
        SingleDoOnError doOnError = new SingleDoOnError<>(single, onError);
        RepositoryFunction errorValue = new RepositoryFunction(this, 0);
        return new SingleOnErrorReturn<>(doOnError, errorValue);
    }

    @Override
    public final void saveAdSettings(AdSettings adSettings) {
        Gson gson = new Gson();
        Context context = this.context;
        new SettingPreferences(context, gson).saveAdSettings(adSettings);
    }

    @Override
    public final Single<AdSettings> getCachedAdSettings() {
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            Single single = getFirestoreDataSource().getAdSettings(appName, false);
            GenericAction onSuccess = new GenericAction(7);
            return new SingleDoOnSuccess<>(single, onSuccess);
        }
        Gson gson = new Gson();
        Context context = this.context;
        SettingPreferences settings = new SettingPreferences(context, gson);
        // Cached settings younger than a minute are used as they are
        if (settings.getAdSettings() != null
                && System.currentTimeMillis() - settings.sharedPreferences.getLong("key_last_update", 0L) < 60000L) {
            return Single.just(settings.getAdSettings());
        }
        // Older cached settings are still used while the app marks them fresh. Otherwise they are
        // fetched, with the fallback handling failures.
        if (settings.getAdSettings() != null && App.adSettingsFresh) {
            return Single.just(settings.getAdSettings());
        }
        Single single = apiService.getAdSettings(App.configVersion.concat("-settings"));
        RepositoryFunction fallback = new RepositoryFunction(this, 7);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final String getApiUrl() {
        Preferences preferences = this.preferences;
        SharedPreferences sharedPreferences = preferences.sharedPreferences;
        SharedPreferences editablePreferences = preferences.sharedPreferences;
        long lastUrlTime = sharedPreferences.getLong("key_last_url_time", 0L);
        Date now = Calendar.getInstance().getTime();
        Date lastUpdate = new Date(lastUrlTime);
        // After 30 days, a last url that is not among the reserve urls falls back to the default one
        if ((now.getTime() - lastUpdate.getTime()) / 86400000L >= 30L) {
            String lastUrl = preferences.getLastUrl();
            long currentTimeMillis = System.currentTimeMillis();
            // The timestamp is refreshed even when the last url is kept, so the next check is 30
            // days later.
            editablePreferences.edit().putLong("key_last_url_time", currentTimeMillis).commit();
            // This is a substring test on the raw stored json, not a parsed list lookup.
            if (!editablePreferences.getString("key_reserve_urls", "").contains(lastUrl)) {
                saveLastUrl("https://api.vpn-service.example/api/");
                return "https://api.vpn-service.example/api/";
            }
        }
        return preferences.getLastUrl();
    }

    @Override
    public final Single<List<HistoryItem>> getHistory() {
        return historyDao.getAll();
    }

    @Override
    public final SingleResumeNext requestPro(String subscriptionId, String packageName, String token) {
        GetProRequest request = new GetProRequest();
        request.setSubscriptionId(subscriptionId);
        request.setPackageName(packageName);
        request.setToken(token);
        Single single = apiService.getPro(request);
        rv3 fallback = new rv3(17, this, request);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final Flowable<List<Server>> loadServers(boolean refresh) {
        ServerListCallable callable = new ServerListCallable(this, refresh);
        return new FlowableFromCallable<>(callable).b(new RepositoryFunction(this, 6));
    }

    @Override
    public final void saveActivation(String code, CodeActivationResponse response) {
        // The app id bytes are set in memory before anything is stored.
        App.appIdBytes = response.getAppId().getBytes(StandardCharsets.UTF_8);
        SettingPreferences settings = settingPreferences;
        settings.saveCode(code);
        settings.saveForceKey(response.getAppId());
        long activeSeconds = response.getActiveSeconds();
        // Expiry is now plus the active seconds in milliseconds. For example, 86400 seconds
        // expires one day from now.
        settings.sharedPreferences.edit().putLong("key_ex_time", activeSeconds * 1000L + System.currentTimeMillis()).apply();
        settings.sharedPreferences.edit().putLong("key_last_activation", System.currentTimeMillis()).apply();
        setSubscriptionStatus(1);
    }

    @Override
    public final Single<Integer> fetchRemoteState() {
        String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
        FirestoreDataSource source = getFirestoreDataSource();
        // Without a configured Firestore, this fails at once and never tries to sign in.
        if (source.firestore == null) {
            return Single.error(FirestoreDataSource.notConfiguredError());
        }
        Single single = source.signIn();
        ShortcodeLookup lookup = new ShortcodeLookup(source, appName, 5);
        SingleFlatMap flatMap = new SingleFlatMap<>(single, lookup);
        IndexedCallback mapper = new IndexedCallback(28);
        Single mapped = new SingleMap<>(flatMap, mapper);
        // The mapped result fails after 15 if it has not completed.
        return mapped.i(15L);
    }

    @Override
    public final void setApiMainService(ApiMainService apiMainService) {
        this.mainApiService = apiMainService;
    }

    @Override
    public final void initFirestore() {
        // Sign-in runs on a background scheduler. Exceptions thrown while setting this up are
        // swallowed, so startup continues.
        if (App.firestoreFallback) {
            try {
                FirestoreDataSource source = getFirestoreDataSource();
                (source.auth == null ? Single.error(FirestoreDataSource.notConfiguredError()) : source.signIn()).subscribeOn(Schedulers.c)
                        .subscribe(new GenericAction(2), new GenericAction(5));
            } catch (Exception ignored) {
                // failures here are ignored
            }
        }
    }

    @Override
    public final Single<List<Server>> getServerList() {
        String serverType = settingPreferences.getServerType();
        return vpnDao.getServers(serverType);
    }

    public final CompletableOnErrorComplete refreshAdSettings() {
        Single<AdSettings> subscribed = fetchAdSettings().subscribeOn(Schedulers.c);
        RepositoryFunction mapper = new RepositoryFunction(this, 3);
        SingleFlatMapCompletable completable = new SingleFlatMapCompletable<>(subscribed, mapper);
        Predicate<Object> predicate = Functions.g;
        ObjectHelper.requireNonNull(predicate, "predicate is null");
        return new CompletableOnErrorComplete(completable, predicate);
    }

    /**
     * Returns the index after the last match of the current url, and wraps to 0 at the end or when
     * there is no match. For example, with [a, b, c]: current b gives 2, current c gives 0, and an
     * unknown url gives 0.
     */
    public final int findNextUrlIndex(ReserveUrls reserveUrls) {
        if (reserveUrls.getUrls().contains(getApiUrl())
                && reserveUrls.getUrls().size() > reserveUrls.getUrls().lastIndexOf(getApiUrl()) + 1) {
            return reserveUrls.getUrls().lastIndexOf(getApiUrl()) + 1;
        }
        return 0;
    }

    /**
     * Decides how a failed request continues: returns the request to retry it, or an error.
     * May switch the api to the next reserve url.
     */
    public final <T> Single<T> resumeOnError(Single<T> retry, Throwable error) {
        // A 403 is final: it is never retried and never moves to another url.
        boolean isHttpError = error instanceof HttpException;
        if (isHttpError && ((HttpException) error).code() == 403) {
            return Single.error(error);
        }
        Context context = this.context;
        SettingPreferences settings = settingPreferences;
        // A 500 body is read as an ErrorResponse. If reading it fails, the response is null, so
        // only the last branch below can apply.
        if (isHttpError && ((HttpException) error).code() == 500) {
            ErrorResponse response;
            try {
                response = (ErrorResponse) new Gson()
                        .b(ErrorResponse.class, ((HttpException) error).response().errorBody().string());
            } catch (IOException exception) {
                exception.printStackTrace();
                response = null;
            }
            // Error codes 1002 to 1004 reload the settings once and retry, but only while no retry
            // has been spent. The apiErrorRetried flag makes a second failure with the same code
            // fall through to the other branches.
            if (!App.apiErrorRetried && response != null && response.getError() >= 1002 && response.getError() <= 1004) {
                boolean forceConfig = settings.sharedPreferences.getBoolean("key_fc", false);
                if (!App.configReloaded) {
                    refreshAdSettings().d();
                }
                // A second reload runs when the key_fc flag differs from the value read before the
                // first reload.
                if (forceConfig != settings.sharedPreferences.getBoolean("key_fc", false)) {
                    refreshAdSettings().d();
                }
                setNotificationsEnabled(true).d();
                App.configReloaded = true;
                App.apiErrorRetried = true;
            } else if (response != null && response.getError() >= 1007 && response.getError() <= 1011) {
                vpnDao.deleteAll();
                settings.saveForceKey("");
                new Handler(Looper.getMainLooper()).post(new DelayedIntentLauncher(5, this, response));
                App.configReloaded = false;
                NetworkModule.resetApi(context);
            } else if (App.apiErrorRetried) {
                retry = Single.error(error);
            }
            return retry;
        }
        // A 404 is handled here only when the cached google flag is 1. A retry follows only if the
        // reload switched that flag to 0.
        if (isHttpError && ((HttpException) error).code() == 404 && settings.getAdSettings().getGoogle() == 1) {
            refreshAdSettings().d();
            if (settings.getAdSettings().getGoogle() == 0) {
                App.configReloaded = false;
                NetworkModule.resetApi(context);
                App.apiErrorRetried = true;
                return retry;
            }
            return Single.error(error);
        }
        // The first other failure is retried once against the same url before any url switch.
        if (!App.apiErrorRetried) {
            App.apiErrorRetried = true;
            return retry;
        }
        hasMoreReserveUrls();
        hasMoreConfigUrls();
        // The error is passed on only when both the stored list and the built-in list have no
        // further url.
        if (!hasMoreReserveUrls() && !hasMoreConfigUrls()) {
            return Single.error(error);
        }
        // Clearing the flag after a switch gives each new url one plain retry of its own.
        switchToNextUrl();
        App.apiErrorRetried = false;
        // The service is rebuilt because the base url is fixed when it is built. Without this, the
        // retry would hit the old url.
        apiService = new Retrofit.Builder().baseUrl(getApiUrl()).client(httpClient).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
        return retry;
    }

    /**
     * The index counts switches made from this list, not a position in it. For example, with 3
     * urls, index 0 gives true and index 2 gives false.
     */
    public final boolean hasMoreConfigUrls() {
        ReserveUrls reserveUrls = getDefaultReserveUrls();
        return reserveUrls != null && reserveUrls.getUrls() != null && configUrlIndex + 1 < reserveUrls.getUrls().size();
    }

    /**
     * This uses the same rule as the built-in list, but for the stored reserve urls. Both counters
     * return to 0 in setApiService.
     */
    public final boolean hasMoreReserveUrls() {
        ReserveUrls reserveUrls = getReserveUrls();
        return reserveUrls != null && reserveUrls.getUrls() != null && reserveUrlIndex + 1 < reserveUrls.getUrls().size();
    }

    public final FlowableMap fetchServers() {
        if (App.serverListLoaded) {
            setNotificationsEnabled(false).d();
        }
        // These flags are set before the request is built, so they are already true while it is in
        // flight.
        App.serversRequested = true;
        App.serversRefreshing = true;
        SettingPreferences settings = settingPreferences;
        String serverType = settings.getServerType();
        int lastIndex = settings.getLastServerIndex();
        String prefix = settings.getProtocolPrefix();
        Single<List<Server>> single;
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            single = getFirestoreDataSource().getServers(appName, serverType, false);
        } else {
            // The path has the form configVersion + "-" + prefix + "servers".
            Single request = apiService.getServers(tt3.p(new StringBuilder(), App.configVersion, "-", prefix, "servers"));
            ResultFunction fallback = new ResultFunction(1, this, prefix);
            single = new SingleResumeNext<>(request, fallback);
        }
        Flowable flowable = single.j();
        com.google.android.datatransport.runtime.scheduling.jobscheduling.b mapper = new com.google.android.datatransport.runtime.scheduling.jobscheduling.b(lastIndex,
                this, serverType);
        return new FlowableMap<>(flowable, mapper);
    }

    /**
     * Double-checked locking. The field is volatile, so a thread that skips the lock still sees a
     * fully built instance.
     */
    public final FirestoreDataSource getFirestoreDataSource() {
        if (firestoreDataSource == null) {
            synchronized (this) {
                if (firestoreDataSource == null) {
                    firestoreDataSource = new FirestoreDataSource(context);
                }
            }
        }
        return firestoreDataSource;
    }

    @Override
    public final Single<CodeActivationResponse> activateCode(String code) {
        if (App.firestoreFallback) {
            return getFirestoreDataSource().activateCode(code, false);
        }
        return apiService.activateCode(code);
    }

    @Override
    public final SingleResumeNext getFaq(String category) {
        if (App.firestoreFallback) {
            FirestoreDataSource source = getFirestoreDataSource();
            Single single = source.getFaq(category, false);
            ShortcodeLookup fallback = new ShortcodeLookup(source, category, 4);
            return new SingleResumeNext<>(single, fallback);
        }
        if (App.serverListLoaded) {
            setNotificationsEnabled(false).d();
        }
        Single single = apiService.getFaq(App.configVersion + "/faq/" + category.toLowerCase());
        RepositoryFunction fallback = new RepositoryFunction(this, 5);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final SingleResumeNext refreshSession() {
        Single single = apiService.getSession();
        RepositoryFunction fallback = new RepositoryFunction(this, 4);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final Single<Response<Void>> postReport(String report, String details) {
        // Connection reports are not sent in the fallback mode. They need setApiMainService to
        // have been called first.
        if (App.firestoreFallback) {
            return Single.error(new IllegalStateException("connection_error not used in fallback"));
        }
        try {
            ApiMainService mainApiService = this.mainApiService;
            if (mainApiService != null) {
                Single single = mainApiService.reportConnectionError(App.configVersion.concat("/connection_error"), report, details);
                GenericAction fallback = new GenericAction(6);
                return new SingleResumeNext<>(single, fallback);
            }
        } catch (Exception exception) {
            return Single.error(exception);
        }
        return Single.error(new Throwable("No API service"));
    }

    /**
     * Both values are committed synchronously, so a getApiUrl call right after this sees the new
     * url and time.
     */
    @Override
    public final void saveLastUrl(String url) {
        long currentTimeMillis = System.currentTimeMillis();
        Preferences preferences = this.preferences;
        preferences.sharedPreferences.edit().putLong("key_last_url_time", currentTimeMillis).commit();
        preferences.sharedPreferences.edit().putString("key_last_url", url).commit();
    }

    @Override
    public final void saveEmergencyConfig(String config) {
        preferences.sharedPreferences.edit().putString("key_emergency_config", config).commit();
    }

    @Override
    public final CompletableCreate setNotificationsEnabled(boolean enabled) {
        com.google.firebase.appcheck.internal.a_2 source = new com.google.firebase.appcheck.internal.a_2(this, enabled);
        return new CompletableCreate(source);
    }

    /**
     * When the url is locked, nothing switches. The stored reserve list is used first, and the
     * built-in list only once the stored one is used up. A counter grows only when a url was
     * actually saved.
     */
    @Override
    public final void switchToNextUrl() {
        if (!urlLocked) {
            if (hasMoreReserveUrls()) {
                ReserveUrls reserveUrls = getReserveUrls();
                if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().isEmpty()) {
                    int index = findNextUrlIndex(reserveUrls);
                    saveLastUrl((String) reserveUrls.getUrls().get(index));
                    reserveUrlIndex++;
                    return;
                }
            } else if (hasMoreConfigUrls()) {
                ReserveUrls reserveUrls = getDefaultReserveUrls();
                if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().isEmpty()) {
                    int index = findNextUrlIndex(reserveUrls);
                    saveLastUrl((String) reserveUrls.getUrls().get(index));
                    configUrlIndex++;
                }
            }
        }
    }

    @Override
    public final void saveActivationError(String code, Throwable error) {
        SettingPreferences settings = settingPreferences;
        settings.saveCode(code);
        settings.saveForceKey("");
        setSubscriptionStatus(0);
        // The code is kept after a failure, except on a 500, where it is cleared as well.
        if (error instanceof HttpException && ((HttpException) error).code() == 500) {
            settings.saveCode("");
        }
    }

    @Override
    public final String getEmergencyConfig() {
        return preferences.sharedPreferences.getString("key_emergency_config", "");
    }

    /**
     * An empty built-in json gives an empty list. Otherwise the default url is appended when
     * missing. A null parse result is returned as it is, which the hasMore checks allow for.
     */
    @Override
    public final ReserveUrls getDefaultReserveUrls() {
        String json = BuildConfig.h;
        ReserveUrls reserveUrls = new ReserveUrls();
        if (!json.isEmpty()) {
            ReserveUrls parsed = (ReserveUrls) new Gson().b(ReserveUrls.class, json);
            if (parsed != null && parsed.getUrls() != null && !parsed.getUrls().contains("https://api.vpn-service.example/api/")) {
                parsed.getUrls().add("https://api.vpn-service.example/api/");
            }
            return parsed;
        }
        reserveUrls.setUrls(new ArrayList<>());
        return reserveUrls;
    }

    @Override
    public final int getSubscriptionStatus() {
        return preferences.getSubscriptionStatus();
    }

    @Override
    public final SingleFromCallable cacheServers(List list) {
        yu3 callable = new yu3(8, this, list);
        return new SingleFromCallable<>(callable);
    }

    @Override
    public final Single<Boolean> checkLicense() {
        // Without the fallback, or without a stored force key, the license always counts as valid.
        if (App.firestoreFallback) {
            String appId = settingPreferences.sharedPreferences.getString("key_force_key", "");
            if (appId != null && !appId.isEmpty()) {
                FirestoreDataSource source = getFirestoreDataSource();
                Single single;
                if (source.firestore == null) {
                    single = Single.error(FirestoreDataSource.notConfiguredError());
                } else if (TextUtils.isEmpty(appId)) {
                    single = Single.error(new IllegalArgumentException("empty appId"));
                } else {
                    Single signIn = source.signIn();
                    ShortcodeLookup lookup = new ShortcodeLookup(source, appId, 1);
                    Single lookedUp = new SingleFlatMap<>(signIn, lookup);
                    // The lookup fails after 15 if it has not completed. Failures are mapped to a
                    // value instead of an error.
                    single = lookedUp.i(15L);
                }
                GenericAction mapper = new GenericAction(3);
                SingleMap mapped = new SingleMap<>(single, mapper);
                GenericAction errorValue = new GenericAction(4);
                return new SingleOnErrorReturn<>(mapped, errorValue);
            }
            return Single.just(Boolean.TRUE);
        }
        return Single.just(Boolean.TRUE);
    }

    @Override
    public final Single loadServerConfig(int mode, String server) {
        boolean fallback = App.firestoreFallback;
        SettingPreferences settings = settingPreferences;
        // In mode 1 the protocol comes from the prefix: "ss_" gives SS, "wg_" gives WG, and any
        // other prefix gives OVPN.
        if (fallback && mode == 1) {
            String prefix = settings.getProtocolPrefix();
            String protocol = "ss_".equals(prefix) ? "SS" : "wg_".equals(prefix) ? "WG" : "OVPN";
            Single single = getFirestoreDataSource().getServerConfig(protocol, server, false);
            IndexedCallback onSuccess = new IndexedCallback(29);
            SingleDoOnSuccess success = new SingleDoOnSuccess<>(single, onSuccess);
            com.google.gson.internal.b onError = new com.google.gson.internal.b(server, 8);
            return new SingleDoOnError<>(success, onError);
        }
        if (fallback) {
            // Mode 0 in fallback reads the config by server only, whatever the prefix is.
            settings.getProtocolPrefix();
            Single single = getFirestoreDataSource().getConfig(server, false);
            GenericAction onSuccess = new GenericAction(0);
            SingleDoOnSuccess success = new SingleDoOnSuccess<>(single, onSuccess);
            com.google.gson.internal.b onError = new com.google.gson.internal.b(server, 9);
            return new SingleDoOnError<>(success, onError);
        }
        if (App.serverListLoaded) {
            setNotificationsEnabled(false).d();
        }
        String header = PemHeader.create(App.instance, server);
        // The path has the form configVersion + "-" + prefix + "server". The header built from the
        // server goes along with the request and with its fallback.
        Single single = apiService.getServerConfig(App.configVersion + "-" + settings.getProtocolPrefix() + "server", header);
        ResultFunction resultFunction = new ResultFunction(0, this, header);
        SingleResumeNext next = new SingleResumeNext<>(single, resultFunction);
        GenericAction mapper = new GenericAction(1);
        return new SingleMap<>(next, mapper);
    }

    @Override
    public final void saveReserveUrls(String json) {
        // A null or empty json is ignored, which keeps the previously stored list.
        if (json != null && !json.isEmpty()) {
            preferences.sharedPreferences.edit().putString("key_reserve_urls", json).commit();
        }
    }

    @Override
    public final void clearSession() {
        // Both preference files are cleared. The apply calls write them asynchronously.
        settingPreferences.sharedPreferences.edit().clear().apply();
        preferences.sharedPreferences.edit().clear().apply();
    }

    @Override
    public final void clearFirestoreSession() {
        FirestoreDataSource source = this.firestoreDataSource;
        if (source != null) {
            // The cached user is cleared under the source lock before signing out. A sign-out
            // failure leaves that cleared state in place.
            synchronized (source.lock) {
                source.currentUser = null;
            }
            FirebaseAuth auth = source.auth;
            if (auth != null) {
                try {
                    auth.i();
                } catch (Exception ignored) {
                    // failures here are ignored
                }
                return;
            }
        }
    }

    /**
     * A new service starts both url lists from the beginning again.
     */
    @Override
    public final void setApiService(ApiService apiService) {
        this.apiService = apiService;
        reserveUrlIndex = 0;
        configUrlIndex = 0;
    }

    @Override
    @SuppressLint(value = {})
    public final void saveServers(List<Server> list) {
        Flowable.c(list).j(Schedulers.c)
                .g(new RepositoryFunction(this, 1), Functions.e, Functions.c, FlowableInternalHelper.RequestMax.INSTANCE);
    }

    /**
     * The default url is appended when missing. A custom url is put at index 0 so it comes before
     * the stored list.
     */
    @Override
    public final ReserveUrls getReserveUrls() {
        Preferences preferences = this.preferences;
        String json = preferences.sharedPreferences.getString("key_reserve_urls", "");
        ReserveUrls reserveUrls = new ReserveUrls();
        if (!json.isEmpty()) {
            reserveUrls = (ReserveUrls) new Gson().b(ReserveUrls.class, json);
            if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().contains("https://api.vpn-service.example/api/")) {
                reserveUrls.getUrls().add("https://api.vpn-service.example/api/");
            }
        } else {
            reserveUrls.setUrls(new ArrayList<>());
        }
        // This runs on every call, so the returned list is rebuilt each time and never kept.
        if (!preferences.getCustomUrl().isEmpty()) {
            reserveUrls.getUrls().add(0, preferences.getCustomUrl());
        }
        return reserveUrls;
    }

    @Override
    public final void setSubscriptionStatus(int status) {
        preferences.sharedPreferences.edit().putInt("key_subscription_status_new", status).commit();
    }

    @Override
    public final Single<String> getServerConfig(String server) {
        return loadServerConfig(0, server);
    }

    @Override
    public final void clearActivation() {
        SettingPreferences settings = settingPreferences;
        settings.saveForceKey("");
        settings.saveCode("");
        setSubscriptionStatus(0);
    }

    @Override
    public final Flowable<List<Server>> reloadServers() {
        String serverType = settingPreferences.getServerType();
        // Zeroing the load time for this server type, under the key "key_last_load_time" plus the
        // type, marks the cached list as stale.
        preferences.sharedPreferences.edit().putLong("key_last_load_time".concat(serverType), 0L).apply();
        cu3 callable = new cu3(1);
        return new FlowableFromCallable<>(callable).b(new RepositoryFunction(this, 2));
    }

    /**
     * The lock is set before saving, so later automatic switches cannot overwrite the manual url.
     */
    @Override
    public final void setManualUrl(String url) {
        urlLocked = true;
        preferences.sharedPreferences.edit().putString("key_reserve_url_manual", url).commit();
        saveLastUrl(url);
    }
}
