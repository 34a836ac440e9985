/*
 * Declares the data operations the app relies on: loading, caching and refreshing servers,
 * activating codes and checking the licence, reading ad settings, history, FAQ and the subscription
 * state, reporting connection errors, and keeping the API base url and its reserve urls.
 * RepositoryImpl implements it. Reads are exposed as RxJava Single, Flowable or Completable, so
 * callers subscribe to get results, while the save, clear and set methods return nothing.
 */
package com.valtavo.lib.data.repo;

import com.valtavo.lib.data.api.ApiMainService;
import com.valtavo.lib.data.api.ApiService;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.pojo.HistoryItem;
import com.valtavo.lib.data.pojo.ReserveUrls;
import com.valtavo.lib.data.pojo.Server;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.internal.operators.completable.CompletableCreate;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.internal.operators.single.SingleResumeNext;

import java.util.List;

import retrofit2.Response;

public interface Repository {

    /** The cached server list of the selected protocol, from the database. */
    Single<List<Server>> getServerList();

    void saveServers(List<Server> servers);

    /**
     * A Flowable rather than a Single: the server list, fetched again when refresh asks for it or
     * the cached one is stale.
     */
    Flowable<List<Server>> loadServers(boolean refresh);

    /** Marks the cached list stale and loads it again. */
    Flowable<List<Server>> reloadServers();

    Single<Integer> getServerCount();

    void saveActivationError(String code, Throwable error);

    void saveActivationCode(String code, CodeActivationResponse response);

    Single<CodeActivationResponse> activateCode(String code);

    void clearActivation();

    Single<Boolean> checkLicense();

    /**
     * Declared with a raw Single, so callers get an untyped result and must cast what it emits.
     */
    Single loadServerConfig(int mode, String server);

    Single<String> getServerConfig(String server);

    /**
     * Returns RxJava's concrete Completable creation class, so callers use it as a Completable
     * whose work runs when subscribed.
     */
    CompletableCreate rebuildApiService(boolean evictConnections);

    void saveAdSettings(AdSettings adSettings);

    Single<AdSettings> fetchAdSettings();

    Single<AdSettings> getCachedAdSettings();

    int getSubscriptionStatus();

    void setSubscriptionStatus(int status);

    Single<List<HistoryItem>> getHistory();

    SingleFromCallable saveHistory(List items);

    Single<Response<Void>> postReport(String report, String details);

    /**
     * SingleResumeNext is the class behind onErrorResumeNext, so on failure the returned Single
     * switches to another source instead of ending with the error.
     */
    SingleResumeNext getFaq(String language);

    SingleResumeNext requestPro(String subscriptionId, String packageName, String token);

    SingleResumeNext refreshSession();

    void initFirestore();

    void clearFirestoreSession();

    void clearSession();

    void setApiService(ApiService apiService);

    void setApiMainService(ApiMainService apiMainService);

    String getApiUrl();

    void updateLastUrl(String url);

    void saveLastUrl(String url);

    void setManualUrl(String url);

    void switchToNextUrl();

    String getEmergencyConfig();

    void saveEmergencyConfig(String config);

    void saveReserveUrls(String json);

    ReserveUrls getDefaultReserveUrls();

    ReserveUrls getReserveUrls();
}
