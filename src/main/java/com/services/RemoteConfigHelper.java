/*
 * Sets up a Firebase Remote Config instance and runs one fetch-and-activate pass, guarded by a
 * timeout on the main thread. initialize must run before fetchConfig, because fetchConfig reads
 * the remoteConfig, handler and timeoutRunnable fields that initialize fills; calling fetchConfig
 * first throws a NullPointerException. fetchConfig posts the timeout and then chains the fetch
 * steps as tasks. All three outcome callbacks go to RemoteConfigTaskListener objects built around
 * this helper.
 */
package com.services;

import ads_mobile_sdk.DeferredTask;
import app.remoteconfig.RemoteConfigTaskListener;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigHelper {
    public interface RemoteConfigHelperFailureListener {
        void onFailure(Throwable e);
    }

    public interface RemoteConfigHelperCompleteListener {
        void onComplete(String value, Throwable e);
    }

    public FirebaseRemoteConfig remoteConfig;

    public RemoteConfigHelperFailureListener failureListener;

    public RemoteConfigHelperCompleteListener completeListener;

    public Handler handler;

    public DeferredTask timeoutRunnable;

    public final void initialize() {

        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setMinimumFetchIntervalInSeconds(0L);
        FirebaseRemoteConfigSettings configSettings = builder.build();

        // The config comes from the default FirebaseApp, so Firebase must already be initialised
        // or getInstance throws IllegalStateException.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        remoteConfig = config;
        // Apply the settings on the config's executor
        config.setConfigSettingsAsync(configSettings);

        // Bound to the main looper, so the timeout runnable runs on the UI thread whichever thread
        // calls fetchConfig.
        handler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new DeferredTask(this, 24);
    }

    public final void fetchConfig(Activity activity) {

        // The 20000 ms timeout is posted before the task chain is built, so it counts from the
        // moment of the call.
        handler.postDelayed(timeoutRunnable, 20000L);

        // Fetch honouring the stored minimum interval, then activate the fetched values
        FirebaseRemoteConfig config = remoteConfig;
        // A failure or cancel goes straight to the listeners. The complete listener also fires on
        // failure, so a failed fetch reaches a RemoteConfigTaskListener twice. The two listeners
        // bound to the activity are removed when it stops; the cancel listener is not bound to it.
        config.fetchAndActivate()
                .addOnCompleteListener(activity, new RemoteConfigTaskListener(this)).addOnFailureListener(activity, new RemoteConfigTaskListener(this)).addOnCanceledListener(new RemoteConfigTaskListener(this));
    }
}
