/*
 * The main service's API (Retrofit, RxJava 2): connection-error reports, posted as a form to
 * "<config version>/connection_error".
 */
package com.valtavo.lib.data.api;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiMainService {

    @FormUrlEncoded
    @POST("{path}")
    Single<Response<Void>> reportConnectionError(@Path(value = "path", encoded = true) String path, @Field("report") String report, @Field("details") String details);
}
