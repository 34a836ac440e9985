/*
 * Repository that joins the app's data sources: a Retrofit API service whose base url can move
 * through reserve urls, a Firestore data source used in its place while App.firestoreFallback is
 * set, DAOs for servers and history, and two preference stores. Most API reads are wrapped in
 * SingleResumeNext, whose fallback hands the failure and a deferred retry from retryRequest to
 * resumeOnError. resumeOnError then retries, rebuilds the service, switches to the next url,
 * restarts at the splash or gives up, and it shares the App flags apiErrorRetried and
 * configReloaded across all requests. The url in use is the last url kept in preferences:
 * getApiUrl reads it, saveLastUrl writes it, and apiService is rebuilt against it. Ad settings and
 * server lists are cached in preferences and the database, and are served from there when fresh or
 * when a fetch fails.
 */
package com.valtavo.lib.data.repo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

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
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.injection.NetworkModule;
import com.valtavo.lib.pem.PemHeader;

import com.valtavo.lib.BuildConfig;

import io.reactivex.Completable;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.firestore.ShortcodeLookup;
import app.handlers.AppCallbackHandler;
import app.refresh.RefreshCheck;

public class RepositoryImpl implements Repository {
    /**
     * Set only through setApiMainService; postReport fails with an error while it is still null.
     */
    public ApiMainService mainApiService;
    /**
     * Created lazily by getFirestoreDataSource with double-checked locking; volatile so another
     * thread never sees a half-built instance. clearFirestoreSession reads the field directly and
     * does nothing while it is null.
     */
    public volatile FirestoreDataSource firestoreDataSource;
    /**
     * Set by setManualUrl and not cleared anywhere here; while it is true, updateLastUrl and
     * switchToNextUrl leave the stored last url unchanged.
     */
    public boolean urlLocked = false;
    public final Context context;
    /**
     * Replaced by rebuildApiService, resumeOnError and setApiService; requests wrapped by
     * retryRequest pick up whichever instance is current when they are resubscribed.
     */
    public ApiService apiService;
    public final VpnDao vpnDao;
    public final HistoryDao historyDao;
    public final Preferences preferences;
    public final OkHttpClient httpClient;
    public final SettingPreferences settingPreferences;
    /**
     * Counts switches made through the stored reserve urls; hasMoreReserveUrls allows another
     * while index + 1 is below the list size. With 3 urls, index 0 and 1 allow a switch, index 2
     * does not.
     */
    public int reserveUrlIndex;
    /**
     * Counts switches through the built-in list from getDefaultReserveUrls, limited the same way
     * as reserveUrlIndex.
     */
    public int configUrlIndex;

    public RepositoryImpl(Context context, ApiService apiService, VpnDao vpnDao, HistoryDao historyDao, Preferences preferences, OkHttpClient okHttpClient) {
        this.context = context;
        this.apiService = apiService;
        this.vpnDao = vpnDao;
        this.historyDao = historyDao;
        this.preferences = preferences;
        this.httpClient = okHttpClient;
        // This instance is kept for reads and writes; saveAdSettings and getCachedAdSettings build
        // a separate SettingPreferences over the same context on each call.
        this.settingPreferences = new SettingPreferences(context, new Gson());
        this.reserveUrlIndex = 0;
        this.configUrlIndex = 0;
    }

    /**
     * Elements are separated by commas with none after the last: ["a", "b", "c"] gives "a,b,c" and
     * an empty list gives "". Each element is cast to String, so any other element type throws
     * ClassCastException.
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
        // Once a manual url is locked in, urls reported here are dropped.
        if (!urlLocked) {
            saveLastUrl(url);
        }
    }

    @Override
    public final Single<AdSettings> fetchAdSettings() {
        // In fallback mode the store is read, with the last segment of App.configVersion as the
        // app name, and its result is cached through onAdSettingsFetched; no cached value is used
        // if that read fails.
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            Single single = getFirestoreDataSource().getAdSettings(appName, false);
            Consumer<AdSettings> onSuccess = this::onAdSettingsFetched;
            return new SingleDoOnSuccess<>(single, onSuccess);
        }
        // The settings path is the config version plus a suffix, so version "v2" asks for
        // "v2-settings".
        Single single = apiService.getAdSettings(App.configVersion.concat("-settings"));
        Consumer<Throwable> onError = error -> Log.e("RepositoryImpl", "fetchAdSettings", error);
        SingleDoOnError doOnError = new SingleDoOnError<>(single, onError);
        // A failed fetch falls back to the cached settings; with none cached the error goes on.
        Function<Throwable, AdSettings> errorValue = error -> {
            AdSettings cached = settingPreferences.getAdSettings();
            if (cached == null) {
                // A Throwable that is not an Exception is wrapped in a RuntimeException so the
                // function can rethrow it; in both cases the Single ends with an error.
                throw error instanceof Exception ? (Exception) error : new RuntimeException(error);
            }
            return cached;
        };
        // The third argument is the fixed fallback value, which is only used when no function is
        // given.
        return new SingleOnErrorReturn<>(doOnError, errorValue, null);
    }

    @Override
    public final void saveAdSettings(AdSettings adSettings) {
        Gson gson = new Gson();
        new SettingPreferences(context, gson).saveAdSettings(adSettings);
    }

    @Override
    public final Single<AdSettings> getCachedAdSettings() {
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            Single single = getFirestoreDataSource().getAdSettings(appName, false);
            Consumer<AdSettings> onSuccess = this::onAdSettingsFetched;
            return new SingleDoOnSuccess<>(single, onSuccess);
        }
        Gson gson = new Gson();
        SettingPreferences settings = new SettingPreferences(context, gson);
        // Cached settings younger than a minute are used as they are
        if (settings.getAdSettings() != null
                && System.currentTimeMillis() - settings.prefs.getLong("key_last_update", 0L) < 60000L) {
            return Single.just(settings.getAdSettings());
        }
        // An older cache is still accepted after onAdSettingsFetched has set the fresh flag during
        // this run.
        if (settings.getAdSettings() != null && App.adSettingsFresh) {
            return Single.just(settings.getAdSettings());
        }
        Single single = apiService.getAdSettings(App.configVersion.concat("-settings"));
        // A failed fetch falls back to the cached settings, however old; with none cached the
        // error goes on.
        Function<Throwable, SingleSource<AdSettings>> fallback = error -> {
            AdSettings cached = settings.getAdSettings();
            return cached != null ? Single.just(cached) : Single.error(error);
        };
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final String getApiUrl() {
        SharedPreferences sharedPreferences = preferences.sharedPreferences;
        // The time of the last saveLastUrl; with none saved it is 0, so the first call already
        // counts as more than 30 days old.
        long lastUrlTime = sharedPreferences.getLong("key_last_url_time", 0L);
        Date now = Calendar.getInstance().getTime();
        Date lastUpdate = new Date(lastUrlTime);
        // After 30 days, a last url that is not among the reserve urls falls back to the default one
        if ((now.getTime() - lastUpdate.getTime()) / 86400000L >= 30L) {
            String lastUrl = preferences.getLastUrl();
            long currentTimeMillis = System.currentTimeMillis();
            // The time is stamped again even when the url is kept, so the next check is another 30
            // days away.
            sharedPreferences.edit().putLong("key_last_url_time", currentTimeMillis).commit();
            // This is a substring test on the raw stored JSON of reserve urls, not a parse; with
            // nothing stored, any non-empty last url is replaced by the default.
            if (!sharedPreferences.getString("key_reserve_urls", "").contains(lastUrl)) {
                saveLastUrl("https://api.vpn-service.example/api/");
                return "https://api.vpn-service.example/api/";
            }
        }
        return preferences.getLastUrl();
    }

    @Override
    public final Single<List<HistoryItem>> getHistory() {
        return historyDao.loadHistory();
    }

    @Override
    public final SingleResumeNext requestPro(String subscriptionId, String packageName, String token) {
        GetProRequest request = new GetProRequest();
        request.setSubscriptionId(subscriptionId);
        request.setPackageName(packageName);
        request.setToken(token);
        Single single = apiService.getPro(request);
        Function<Throwable, SingleSource<Object>> fallback = error -> resumeOnError(retryRequest(() -> apiService.getPro(request)), error);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final Flowable<List<Server>> loadServers(boolean refresh) {
        // RefreshCheck receives this repository and the refresh flag and produces the Boolean the
        // loader below branches on; it is called only when the Flowable is subscribed.
        RefreshCheck callable = new RefreshCheck(this, refresh);
        // A list that must be reloaded is fetched (and cached); otherwise the cached one is read.
        Function<Boolean, Publisher<List<Server>>> loader = mustReload -> mustReload ? fetchServers() : getServerList().toFlowable();
        return new FlowableFromCallable<Boolean>(callable).flatMap(loader);
    }

    @Override
    public final void saveActivationCode(String code, CodeActivationResponse response) {
        // The app id is kept in memory as UTF-8 bytes and is also stored as the force key.
        App.appIdBytes = response.getAppId().getBytes(StandardCharsets.UTF_8);
        SettingPreferences settings = settingPreferences;
        settings.saveCode(code);
        settings.saveForceKey(response.getAppId());
        // The expiry time is now plus the active seconds in milliseconds: 3600 seconds gives now +
        // 3,600,000 ms.
        long activeSeconds = response.getActiveSeconds();
        settings.prefs.edit().putLong("key_ex_time", activeSeconds * 1000L + System.currentTimeMillis()).apply();
        settings.prefs.edit().putLong("key_last_activation", System.currentTimeMillis()).apply();
        // A successful activation always marks the subscription status as 1.
        setSubscriptionStatus(1);
    }

    @Override
    public final Single<Integer> getServerCount() {
        String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
        FirestoreDataSource source = getFirestoreDataSource();
        // Without a configured store the Single fails at once, before the user is looked up.
        if (source.firestore == null) {
            return Single.error(FirestoreDataSource.notConfiguredError());
        }
        Single single = source.currentUser();
        ShortcodeLookup lookup = new ShortcodeLookup(source, appName, 5);
        SingleFlatMap flatMap = new SingleFlatMap<>(single, lookup);
        AppCallbackHandler mapper = new AppCallbackHandler(28);
        Single mapped = new SingleMap<>(flatMap, mapper);
        // The mapped result fails after 15 seconds if it has not completed.
        return mapped.timeout(15L, TimeUnit.SECONDS);
    }

    @Override
    public final void setApiMainService(ApiMainService apiMainService) {
        this.mainApiService = apiMainService;
    }

    @Override
    public final void initFirestore() {
        // Nothing happens outside fallback mode. In fallback mode the current user is fetched on
        // the io scheduler, both its result and its error are dropped, and the subscription is not
        // kept.
        if (App.firestoreFallback) {
            try {
                FirestoreDataSource source = getFirestoreDataSource();
                (source.auth == null ? Single.error(FirestoreDataSource.notConfiguredError()) : source.currentUser()).subscribeOn(Schedulers.io())
                        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            } catch (Exception ignored) {
                // failures here are ignored
            }
        }
    }

    @Override
    public final Single<List<Server>> getServerList() {
        // Servers are stored per protocol name, so a change of protocol makes this read a
        // different set.
        String serverType = settingPreferences.getProtocolName();
        return vpnDao.getServers(serverType);
    }

    /**
     * Fetches ad settings on the io scheduler, saves them, and completes quietly on any error.
     * Nothing runs until the result is subscribed; resumeOnError subscribes and drops the returned
     * Disposable.
     */
    public final CompletableOnErrorComplete refreshAdSettings() {
        Single<AdSettings> subscribed = fetchAdSettings().subscribeOn(Schedulers.io());
        Function<AdSettings, Completable> mapper = adSettings -> Completable.fromAction(() -> saveAdSettings(adSettings));
        SingleFlatMapCompletable completable = new SingleFlatMapCompletable<>(subscribed, mapper);
        Predicate<Object> predicate = Functions.alwaysTrue();
        ObjectHelper.requireNonNull(predicate, "predicate is null");
        return new CompletableOnErrorComplete(completable, predicate);
    }

    /**
     * Returns the index after the last occurrence of the current url, or 0 when the url is absent
     * or is the last entry. With [A, B, C], a current B gives 2, while C or an unknown D gives 0.
     * Each getApiUrl call here may apply its 30-day reset.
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
        boolean isHttpError = error instanceof HttpException;
        // A 403 ends the request at once, with no retry and no url change.
        if (isHttpError && ((HttpException) error).code() == 403) {
            return Single.error(error);
        }
        SettingPreferences settings = settingPreferences;
        // A 500 body is read as an ErrorResponse. If reading it fails, the response is null, so
        // only the last two branches below can apply: one retry, then the error.
        if (isHttpError && ((HttpException) error).code() == 500) {
            ErrorResponse response;
            try {
                response = new Gson()
                        .fromJson(((HttpException) error).response().errorBody().string(), ErrorResponse.class);
            } catch (IOException exception) {
                exception.printStackTrace();
                response = null;
            }
            // The first such 500 while no retry has been used reloads ad settings if the config
            // was not reloaded yet, rebuilds the service with its connections evicted, and sets
            // both flags, so a repeat of the same error falls through to the branches below.
            if (!App.apiErrorRetried && response != null && response.getError() >= 1002 && response.getError() <= 1004) {
                // The flag is read before the refresh is requested; a second refresh is started if
                // its stored value differs by the time of the check.
                boolean forceConfig = settings.prefs.getBoolean("key_fc", false);
                if (!App.configReloaded) {
                    refreshAdSettings().subscribe();
                }
                if (forceConfig != settings.prefs.getBoolean("key_fc", false)) {
                    refreshAdSettings().subscribe();
                }
                rebuildApiService(true).subscribe();
                App.configReloaded = true;
                App.apiErrorRetried = true;
            } else if (response != null && response.getError() >= 1007 && response.getError() <= 1011) {
                vpnDao.clear();
                settings.saveForceKey("");
                // The wiped key and servers are fetched again by a fresh start at the splash.
                new Handler(Looper.getMainLooper()).post(() -> context.startActivity(new Intent(context, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
                App.configReloaded = false;
                NetworkModule.resetApi(context);
            } else if (App.apiErrorRetried) {
                retry = Single.error(error);
            } else {
                App.apiErrorRetried = true;
            }
            return retry;
        }
        // This branch applies only while the cached ad settings have google set to 1. A refresh is
        // started and the value is read again: if it reads 0, the api is reset and the retry
        // returned; otherwise the error ends the request.
        if (isHttpError && ((HttpException) error).code() == 404 && settings.getAdSettings().getGoogle() == 1) {
            refreshAdSettings().subscribe();
            if (settings.getAdSettings().getGoogle() == 0) {
                App.configReloaded = false;
                NetworkModule.resetApi(context);
                App.apiErrorRetried = true;
                return retry;
            }
            return Single.error(error);
        }
        // Any other error first gets one plain retry on the same url.
        if (!App.apiErrorRetried) {
            App.apiErrorRetried = true;
            return retry;
        }
        // Once the retry is used and both url lists are exhausted, the error ends the request.
        if (!hasMoreReserveUrls() && !hasMoreConfigUrls()) {
            return Single.error(error);
        }
        switchToNextUrl();
        // Clearing the flag gives the new url its own plain retry before the next switch. With 3
        // stored reserve urls: errors 1, 3 and 5 retry, errors 2 and 4 switch urls, and error 6
        // moves on to the built-in list if it has entries left.
        App.apiErrorRetried = false;
        apiService = new Retrofit.Builder().baseUrl(getApiUrl()).client(httpClient).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
        return retry;
    }

    public final boolean hasMoreConfigUrls() {
        // The built-in list is parsed on each call.
        ReserveUrls reserveUrls = getDefaultReserveUrls();
        return reserveUrls != null && reserveUrls.getUrls() != null && configUrlIndex + 1 < reserveUrls.getUrls().size();
    }

    public final boolean hasMoreReserveUrls() {
        ReserveUrls reserveUrls = getReserveUrls();
        return reserveUrls != null && reserveUrls.getUrls() != null && reserveUrlIndex + 1 < reserveUrls.getUrls().size();
    }

    public final FlowableMap fetchServers() {
        // After a first server list has loaded, the service is rebuilt on the calling thread
        // before the request is made, since CompletableCreate runs its body when subscribed.
        if (App.serverListLoaded) {
            rebuildApiService(false).subscribe();
        }
        App.serversRequested = true;
        // serversRefreshing is cleared by cacheFetchedServers only when a list arrives; on error
        // it stays set.
        App.serversRefreshing = true;
        SettingPreferences settings = settingPreferences;
        // The protocol name is read once, so the result is cached under this name even if the
        // protocol changes while the request runs.
        String serverType = settings.getProtocolName();
        String prefix = settings.getProtocolPrefix();
        Single<List<Server>> single;
        if (App.firestoreFallback) {
            String appName = FirestoreDataSource.parseLastSegment(App.configVersion);
            // Store reads in fallback mode get no resumeOnError retry.
            single = getFirestoreDataSource().getServersList(appName, serverType, false);
        } else {
            // Version "v2" with prefix "wg_" gives the path "v2-wg_servers".
            String path = App.configVersion + "-" + prefix + "servers";
            Single request = apiService.getServers(path);
            Function<Throwable, SingleSource<List<Server>>> fallback = error -> resumeOnError(retryRequest(() -> apiService.getServers(path)), error);
            single = new SingleResumeNext<>(request, fallback);
        }
        Flowable flowable = single.toFlowable();
        Function<List<Server>, List<Server>> mapper = servers -> cacheFetchedServers(serverType, servers);
        return new FlowableMap<>(flowable, mapper);
    }

    public final FirestoreDataSource getFirestoreDataSource() {
        if (firestoreDataSource == null) {
            // The second null check inside the lock keeps two threads that both saw null from
            // creating two instances.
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
        // Unlike most API calls here, activation has no resumeOnError fallback in either mode.
        if (App.firestoreFallback) {
            return getFirestoreDataSource().activateCode(code, false);
        }
        return apiService.activateCode(code);
    }

    @Override
    public final SingleResumeNext getFaq(String language) {
        // In fallback mode a failed FAQ read resumes with a ShortcodeLookup built from the source
        // and the language.
        if (App.firestoreFallback) {
            FirestoreDataSource source = getFirestoreDataSource();
            Single single = source.getFaqQuestions(language, false);
            ShortcodeLookup fallback = new ShortcodeLookup(source, language, 4);
            return new SingleResumeNext<>(single, fallback);
        }
        if (App.serverListLoaded) {
            rebuildApiService(false).subscribe();
        }
        // The language is lowercased with the default locale: version "v2" and "EN" give
        // "v2/faq/en".
        String path = App.configVersion + "/faq/" + language.toLowerCase();
        Single single = apiService.getFaq(path);
        Function<Throwable, SingleSource<Object>> fallback = error -> resumeOnError(retryRequest(() -> apiService.getFaq(path)), error);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final SingleResumeNext refreshSession() {
        // Uses the same retry and url-switching policy as the other API reads.
        Single single = apiService.getSession();
        Function<Throwable, SingleSource<Object>> fallback = error -> resumeOnError(retryRequest(() -> apiService.getSession()), error);
        return new SingleResumeNext<>(single, fallback);
    }

    @Override
    public final Single<Response<Void>> postReport(String report, String details) {
        // Connection reports are refused outside the API, so fallback mode always ends with this
        // error.
        if (App.firestoreFallback) {
            return Single.error(new IllegalStateException("connection_error not used in fallback"));
        }
        try {
            ApiMainService mainApiService = this.mainApiService;
            if (mainApiService != null) {
                // Version "v2" reports to "v2/connection_error"; the Single::error fallback passes
                // failures on unchanged, with no retry.
                Single single = mainApiService.reportConnectionError(App.configVersion.concat("/connection_error"), report, details);
                Function<Throwable, SingleSource<Response<Void>>> fallback = Single::error;
                return new SingleResumeNext<>(single, fallback);
            }
        } catch (Exception exception) {
            return Single.error(exception);
        }
        return Single.error(new Throwable("No API service"));
    }

    @Override
    public final void saveLastUrl(String url) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both writes use commit, so they are on disk when this returns; the time feeds the 30-day
        // check in getApiUrl.
        preferences.sharedPreferences.edit().putLong("key_last_url_time", currentTimeMillis).commit();
        preferences.sharedPreferences.edit().putString("key_last_url", url).commit();
    }

    @Override
    public final void saveEmergencyConfig(String config) {
        // Stored synchronously; getEmergencyConfig returns "" when nothing was saved.
        preferences.sharedPreferences.edit().putString("key_emergency_config", config).commit();
    }

    @Override
    public final CompletableCreate rebuildApiService(boolean evictConnections) {
        // Rebuilds the API service on the current base url when subscribed; evictConnections
        // first drops the client's pooled connections.
        CompletableOnSubscribe source = emitter -> {
            if (evictConnections) {
                httpClient.connectionPool().evictAll();
            }
            // The base url is read through getApiUrl at subscription, so a 30-day reset applies
            // before the build.
            apiService = new Retrofit.Builder().baseUrl(getApiUrl()).client(httpClient).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
            emitter.onComplete();
        };
        return new CompletableCreate(source);
    }

    @Override
    public final void switchToNextUrl() {
        if (!urlLocked) {
            // Stored reserve urls are used up first, then the built-in ones; the url picked comes
            // from findNextUrlIndex on the current url, while the counter only limits how many
            // switches happen. With stored [A, B] and current A, B is saved and reserveUrlIndex
            // becomes 1, after which further switches go to the built-in list.
            if (hasMoreReserveUrls()) {
                ReserveUrls reserveUrls = getReserveUrls();
                if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().isEmpty()) {
                    int index = findNextUrlIndex(reserveUrls);
                    saveLastUrl(reserveUrls.getUrls().get(index));
                    reserveUrlIndex++;
                    return;
                }
            } else if (hasMoreConfigUrls()) {
                ReserveUrls reserveUrls = getDefaultReserveUrls();
                if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().isEmpty()) {
                    int index = findNextUrlIndex(reserveUrls);
                    saveLastUrl(reserveUrls.getUrls().get(index));
                    configUrlIndex++;
                }
            }
        }
    }

    @Override
    public final void saveActivationError(String code, Throwable error) {
        // The code is kept, the force key cleared and the status set to 0.
        SettingPreferences settings = settingPreferences;
        settings.saveCode(code);
        settings.saveForceKey("");
        setSubscriptionStatus(0);
        // On an HTTP 500 the saved code is cleared as well.
        if (error instanceof HttpException && ((HttpException) error).code() == 500) {
            settings.saveCode("");
        }
    }

    @Override
    public final String getEmergencyConfig() {
        return preferences.sharedPreferences.getString("key_emergency_config", "");
    }

    @Override
    public final ReserveUrls getDefaultReserveUrls() {
        // The built-in list comes from the build config; the default url is appended to the parsed
        // list when missing, and an empty value yields an empty list.
        String json = BuildConfig.RESERVE_URLS;
        ReserveUrls reserveUrls = new ReserveUrls();
        if (!json.isEmpty()) {
            ReserveUrls parsed = new Gson().fromJson(json, ReserveUrls.class);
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
    public final SingleFromCallable saveHistory(List items) {
        // The insert runs when the Single is subscribed, on the subscriber's thread, and the same
        // list is emitted afterwards.
        Callable<List> callable = () -> {
            historyDao.insertHistory(items);
            return items;
        };
        return new SingleFromCallable<>(callable);
    }

    @Override
    public final Single<Boolean> checkLicense() {
        // Only fallback mode with a stored force key checks the store; every other case reports
        // true at once.
        if (App.firestoreFallback) {
            String appId = settingPreferences.prefs.getString("key_force_key", "");
            if (appId != null && !appId.isEmpty()) {
                FirestoreDataSource source = getFirestoreDataSource();
                Single single;
                if (source.firestore == null) {
                    single = Single.error(FirestoreDataSource.notConfiguredError());
                } else if (TextUtils.isEmpty(appId)) {
                    single = Single.error(new IllegalArgumentException("empty appId"));
                } else {
                    Single signIn = source.currentUser();
                    // The lookup is given the source, the stored key and the value 1.
                    ShortcodeLookup lookup = new ShortcodeLookup(source, appId, 1);
                    Single lookedUp = new SingleFlatMap<>(signIn, lookup);
                    // The lookup fails after 15 seconds if it has not completed. Failures are
                    // mapped to a value instead of an error.
                    single = lookedUp.timeout(15L, TimeUnit.SECONDS);
                }
                // Only an emitted Boolean TRUE counts as valid; any other value gives false.
                Function<Object, Boolean> mapper = valid -> Boolean.TRUE.equals(valid);
                SingleMap mapped = new SingleMap<>(single, mapper);
                Function<Throwable, Boolean> errorValue = error -> Boolean.FALSE;
                return new SingleOnErrorReturn<>(mapped, errorValue, null);
            }
            return Single.just(Boolean.TRUE);
        }
        return Single.just(Boolean.TRUE);
    }

    @Override
    public final Single loadServerConfig(int mode, String server) {
        boolean fallback = App.firestoreFallback;
        SettingPreferences settings = settingPreferences;
        // Mode 1 in fallback mode asks for a dynamic config, with the protocol derived from the
        // prefix: "ss_" gives SS, "wg_" gives WG, anything else OVPN.
        if (fallback && mode == 1) {
            String prefix = settings.getProtocolPrefix();
            String protocol = "ss_".equals(prefix) ? "SS" : "wg_".equals(prefix) ? "WG" : "OVPN";
            Single single = getFirestoreDataSource().getDynamicConfig(protocol, server, false);
            AppCallbackHandler onSuccess = new AppCallbackHandler(29);
            SingleDoOnSuccess success = new SingleDoOnSuccess<>(single, onSuccess);
            Consumer<Throwable> onError = error -> Log.e("RepositoryImpl", "loadServerConfig dynamic " + server, error);
            return new SingleDoOnError<>(success, onError);
        }
        // Any other mode in fallback mode, including the 0 passed by getServerConfig, reads the
        // stored config of the server; the mode plays no part outside fallback mode.
        if (fallback) {
            Single single = getFirestoreDataSource().getServerConfig(server, false);
            AppCallbackHandler onSuccess = new AppCallbackHandler(29);
            SingleDoOnSuccess success = new SingleDoOnSuccess<>(single, onSuccess);
            Consumer<Throwable> onError = error -> Log.e("RepositoryImpl", "loadServerConfig " + server, error);
            return new SingleDoOnError<>(success, onError);
        }
        if (App.serverListLoaded) {
            rebuildApiService(false).subscribe();
        }
        // The header is built from App.instance and the server and is sent with every retry.
        String header = PemHeader.create(App.instance, server);
        // Version "v2" with prefix "ss_" gives the path "v2-ss_server".
        String path = App.configVersion + "-" + settings.getProtocolPrefix() + "server";
        Single single = apiService.getServerConfig(path, header);
        Function<Throwable, SingleSource<Object>> resultFunction = error -> resumeOnError(retryRequest(() -> apiService.getServerConfig(path, header)), error);
        SingleResumeNext next = new SingleResumeNext<>(single, resultFunction);
        // The whole body is read into a String; an IOException from reading ends the Single with
        // an error.
        Function<ResponseBody, String> mapper = ResponseBody::string;
        return new SingleMap<>(next, mapper);
    }

    @Override
    public final void saveReserveUrls(String json) {
        // Null or empty input is ignored, so the previous list stays stored and cannot be cleared
        // through this method.
        if (json != null && !json.isEmpty()) {
            preferences.sharedPreferences.edit().putString("key_reserve_urls", json).commit();
        }
    }

    @Override
    public final void clearSession() {
        // Both stores are emptied asynchronously with apply; urlLocked and the url counters in
        // memory are left as they are.
        settingPreferences.prefs.edit().clear().apply();
        preferences.sharedPreferences.edit().clear().apply();
    }

    @Override
    public final void clearFirestoreSession() {
        // Nothing happens if the data source was never created.
        FirestoreDataSource source = this.firestoreDataSource;
        if (source != null) {
            // The cached user is cleared under the source's own lock before signing out.
            synchronized (source.lock) {
                source.cachedUser = null;
            }
            FirebaseAuth auth = source.auth;
            if (auth != null) {
                try {
                    auth.signOut();
                } catch (Exception ignored) {
                    // failures here are ignored
                }
                return;
            }
        }
    }

    @Override
    public final void setApiService(ApiService apiService) {
        this.apiService = apiService;
        // A new service starts with the full reserve lists; apiErrorRetried is left as it is.
        reserveUrlIndex = 0;
        configUrlIndex = 0;
    }

    @Override
    public final void saveServers(List<Server> list) {
        // The insert runs on the io scheduler and this call returns at once; an insert error goes
        // to RxJavaPlugins.onError as OnErrorNotImplementedException.
        Consumer<List<Server>> onNext = servers -> vpnDao.insertServers(new ArrayList<>(servers));
        Flowable.just(list).subscribeOn(Schedulers.io())
                .subscribe(onNext, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
    }

    @Override
    public final ReserveUrls getReserveUrls() {
        // Each call builds a new list, so the urls added below are never stored. Stored [A, B]
        // with custom url C gives [C, A, B, default].
        String json = preferences.sharedPreferences.getString("key_reserve_urls", "");
        ReserveUrls reserveUrls = new ReserveUrls();
        if (!json.isEmpty()) {
            reserveUrls = new Gson().fromJson(json, ReserveUrls.class);
            if (reserveUrls != null && reserveUrls.getUrls() != null && !reserveUrls.getUrls().contains("https://api.vpn-service.example/api/")) {
                reserveUrls.getUrls().add("https://api.vpn-service.example/api/");
            }
        } else {
            reserveUrls.setUrls(new ArrayList<>());
        }
        if (!preferences.getCustomUrl().isEmpty()) {
            reserveUrls.getUrls().add(0, preferences.getCustomUrl());
        }
        return reserveUrls;
    }

    @Override
    public final void setSubscriptionStatus(int status) {
        // Written with commit, so the status is stored before this returns.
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
        String serverType = settingPreferences.getProtocolName();
        // The protocol's load time is zeroed when reloadServers is called, not when the result is
        // subscribed; loadServers then runs with refresh set to true.
        preferences.sharedPreferences.edit().putLong("key_last_load_time".concat(serverType), 0L).apply();
        Callable<Boolean> callable = () -> Boolean.TRUE;
        return new FlowableFromCallable<>(callable).flatMap(this::loadServers);
    }

    @Override
    public final void setManualUrl(String url) {
        // The lock holds for the life of this instance, so later url switches and reported urls no
        // longer replace the manual url.
        urlLocked = true;
        preferences.sharedPreferences.edit().putString("key_reserve_url_manual", url).commit();
        saveLastUrl(url);
    }

    /**
     * Success hook of the store's ad settings: they are cached and count as fresh for this run.
     */
    public final void onAdSettingsFetched(AdSettings adSettings) {
        saveAdSettings(adSettings);
        App.adSettingsFresh = true;
    }

    /**
     * The request again, built when subscribed (so against the apiService of that moment, which
     * resumeOnError may have rebuilt on another url), under the same error policy.
     */
    public final <T> Single<T> retryRequest(Callable<? extends SingleSource<? extends T>> request) {
        // Each failure builds the next retryRequest lazily, so the chain ends only when
        // resumeOnError returns an error and not the retry.
        Function<Throwable, SingleSource<T>> fallback = error -> resumeOnError(retryRequest(request), error);
        return Single.<T>defer(request).onErrorResumeNext(fallback);
    }

    /**
     * Stores a freshly fetched server list in the database, stamps this protocol's load time and
     * marks the list as updated for this run; the list is passed on as it came.
     */
    public final List<Server> cacheFetchedServers(String serverType, List<Server> servers) {
        // The DAO gets a copy, and the list passed on downstream is the original one; this runs on
        // the thread that delivers the result.
        vpnDao.insertServers(new ArrayList<>(servers));
        preferences.sharedPreferences.edit().putLong("key_last_load_time".concat(serverType), System.currentTimeMillis()).apply();
        App.serversRefreshing = false;
        App.serverListUpdated = true;
        return servers;
    }
}
