/*
 * Declares the data operations the app relies on: loading, caching, filtering and ordering
 * servers, activating codes, reading ad settings, history and premium state, and holding the
 * token, device id, selected server, server type and language. Reads are exposed as RxJava Single
 * or Flowable, so callers subscribe to get results, while the save, clear and set methods return
 * nothing.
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

    Single<List<Server>> fetchServers();

    void saveServers(List<Server> servers);

    void clearServers();

    /**
     * A Flowable rather than a Single, so a subscriber can receive more than one list over time.
     */
    Flowable<List<Server>> getServersFlow();

    Single<Integer> getServerCount();

    void removeServer(String uuid);

    void logError(String tag, Throwable e);

    void saveActivationCode(String activationCode, CodeActivationResponse response);

    Single<CodeActivationResponse> activateCode(String activationCode);

    /**
     * Declared with a raw Single, so callers get an untyped result and must cast what it emits.
     */
    Single fetchPingResult(int type, String param);

    Single<String> fetchConfig(String serverName);

    /**
     * Returns RxJava's concrete Completable creation class, so callers use it as a Completable
     * whose work runs when subscribed.
     */
    CompletableCreate updateAutoConnect(boolean b);

    void saveAdSettings(AdSettings adSettings);

    Single<AdSettings> getAdSettings();

    Single<AdSettings> getCachedAdSettings();

    String getDeviceId();

    void resetSettings();

    int getServerPosition();

    String getToken();

    void saveToken(String token);

    Single<List<HistoryItem>> getHistory();

    void clearHistory();

    Single<Boolean> isPremium();

    Single<Response<Void>> sendReport(String text, String reportType);

    void clearCache();

    SingleFromCallable sortServers(List servers);

    void setAuthToken(String token);

    void setSelectedServer(String authToken);

    void setServerType(int serverType);

    void setLanguage(String languageCode);

    /**
     * SingleResumeNext is the class behind onErrorResumeNext, so on failure the returned Single
     * switches to another source instead of ending with the error.
     */
    SingleResumeNext requestServerConfig(String serverName);

    SingleResumeNext requestAuthToken(String loginUrl, String email, String password);

    SingleResumeNext fetchServersWithFallback();

    void setApiService(ApiService apiService);

    void setMainApiService(ApiMainService mainApiService);

    Flowable<List<Server>> getFilteredServersFlow(boolean isPremiumAllowed);

    void clearSession();

    ReserveUrls getBackupUrls();

    ReserveUrls getReserveUrls();
}
