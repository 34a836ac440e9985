package com.valtavo.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Measures how long each target URL takes to answer an HTTP request. Every target is requested on
 * its own background thread; any HTTP answer counts as a reply, whatever its status code. Results
 * come back on the main thread, one call per target, in the order the answers arrive.
 */
public class PingHelper {

    /** Connect and read limits of one request, in milliseconds. */
    public static final int TIMEOUT_MS = 5000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "PingHelper");
        thread.setDaemon(true);
        return thread;
    });

    public interface PingListener {
        /** latency is the time to the answer in whole milliseconds, rounded up. */
        void onSuccess(long latency, String target);

        void onError(String target, String errorMessage);
    }

    public static void ping(List<String> targets, PingListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // The list is copied, so a caller that clears its own list later does not change the pings.
        for (String target : new ArrayList<>(targets)) {
            EXECUTOR.execute(() -> {
                long start = System.nanoTime();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.getResponseCode();
                    long latency = (System.nanoTime() - start + 999_999L) / 1_000_000L;
                    main.post(() -> listener.onSuccess(latency, target));
                } catch (Exception e) {
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    main.post(() -> listener.onError(target, message));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        }
    }
}
