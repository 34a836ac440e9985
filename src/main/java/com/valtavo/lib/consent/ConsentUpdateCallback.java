/*
 * Adapts the UMP consent-info-update success and consent-form load-failure listeners into one
 * Kotlin Function0, so either outcome continues through the same code.
 */
package com.valtavo.lib.consent;

import androidx.annotation.NonNull;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Bridges the two UMP listener types into a single {@code () -> Unit} callback.
 */
public final class ConsentUpdateCallback
        implements UserMessagingPlatform.OnConsentFormLoadFailureListener,
        ConsentInformation.OnConsentInfoUpdateSuccessListener {

    public final Function0<Unit> callback;

    public ConsentUpdateCallback(Function0<Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        callback.invoke();
    }

    @Override
    public void onConsentFormLoadFailure(@NonNull FormError formError) {
        // Failure runs the same callback as success and does not pass on the FormError, so the
        // callback cannot tell the two outcomes apart.
        callback.invoke();
    }
}
