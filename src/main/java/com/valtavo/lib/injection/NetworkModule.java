/*
 * Holds the app's shared OkHttp client for the REST API. createClient hands out the client,
 * building it on first use; resetClient drops it (and its pooled connections) so the next
 * createClient builds a fresh one; resetApi also forgets the stored API base url, so the
 * repository goes back to the default url.
 */
package com.valtavo.lib.injection;

import android.content.Context;

import com.valtavo.lib.Preferences;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NetworkModule {

    private static OkHttpClient client;

    public NetworkModule() {
    }

    public static synchronized OkHttpClient createClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static synchronized void resetClient(Context context) {
        if (client != null) {
            client.connectionPool().evictAll();
            client = null;
        }
    }

    public static void resetApi(Context context) {
        resetClient(context);
        new Preferences(context).sharedPreferences.edit()
                .remove("key_last_url")
                .remove("key_last_url_time")
                .commit();
    }
}
