/*
 * The app's REST API (Retrofit, RxJava 2, Gson), relative to the base url the repository keeps
 * (ending in "/api/"). Paths that carry the config version are passed whole, e.g. "22-settings",
 * "22-ss_servers", "22/faq/en".
 */
package com.valtavo.lib.data.api;

import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.CheckProResponse;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.pojo.FaqQuestion;
import com.valtavo.lib.data.pojo.GetProRequest;
import com.valtavo.lib.data.pojo.Server;

import io.reactivex.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    @GET("{path}")
    Single<AdSettings> getAdSettings(@Path(value = "path", encoded = true) String path);

    @POST("pro")
    Single<CheckProResponse> getPro(@Body GetProRequest request);

    @GET("{path}")
    Single<List<Server>> getServers(@Path(value = "path", encoded = true) String path);

    @FormUrlEncoded
    @POST("key/activate")
    Single<CodeActivationResponse> activateCode(@Field("short_code") String shortCode);

    @GET("{path}")
    Single<List<FaqQuestion>> getFaq(@Path(value = "path", encoded = true) String path);

    @GET("session")
    Single<CheckProResponse> getSession();

    /** The raw config text of one server; the header is built by PemHeader for that server. */
    @GET("{path}")
    Single<ResponseBody> getServerConfig(@Path(value = "path", encoded = true) String path, @Header("X-Pem") String pemHeader);
}
