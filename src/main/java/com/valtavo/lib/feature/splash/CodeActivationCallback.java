/*
 * Receives the result of a Retrofit call that returns CodeActivationResponse. onResponse splits
 * successful HTTP responses from the others, and onFailure covers calls that never produced a
 * response.
 */
package com.valtavo.lib.feature.splash;

import androidx.annotation.NonNull;

import com.valtavo.lib.data.pojo.CodeActivationResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Not used: every callback fails with a NullPointerException.
class CodeActivationCallback implements Callback<CodeActivationResponse> {

    @Override
    public final void onResponse(@NonNull Call<CodeActivationResponse> call,
            @NonNull Response<CodeActivationResponse> response) {
        if (response.isSuccessful()) {
            throw null;
        }
        throw null;
    }

    @Override
    public final void onFailure(@NonNull Call<CodeActivationResponse> call, @NonNull Throwable t) {
        throw null;
    }
}
