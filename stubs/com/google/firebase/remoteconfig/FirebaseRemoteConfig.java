// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config: 21.5.0 is served, but its fetch needs
// Google's Remote Config server, which can't be reached here).
// The "backend" is a local JSON file of key/values, remote_config.json in the app's files dir
// (context.getFilesDir()), which a run or test writes, e.g. {"reserve_urls": "...", "emergency_config": "..."}
// (values that are not strings are kept as their JSON text). fetchAndActivate reads that file on a background
// thread, honouring the minimum fetch interval as the real SDK does (within it the last fetched values are reused),
// and activates the fetched values; it fails with FirebaseRemoteConfigException when the file is missing,
// unreadable or not a JSON object, as a fetch fails without a reachable backend. getString reads the active values
// ("" for a key that has none). One instance for the default FirebaseApp (real, firebase-common), made on first
// getInstance(), which throws IllegalStateException before FirebaseApp.initializeApp as the real one does; a new
// default app (e.g. after FirebaseApp.clearInstancesForTest) gets a new instance, reading its own files dir.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    static final String CONFIG_FILE_NAME = "remote_config.json";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseRemoteConfig");
        thread.setDaemon(true);
        return thread;
    });

    private long minimumFetchIntervalInSeconds = FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;
    /** Values of the last successful fetch, and when it happened; touched only on the executor. */
    private Map<String, String> fetched;
    private long fetchTimeMillis;
    private boolean fetchedActivated;
    private volatile Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** The default app's instance; throws IllegalStateException when the default FirebaseApp is not initialized. */
    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (FirebaseRemoteConfig.class) {
            if (instance == null || instance.app != app) {
                instance = new FirebaseRemoteConfig(app);
            }
            return instance;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return runAsync(() -> {
            minimumFetchIntervalInSeconds = settings.minimumFetchIntervalInSeconds;
            return null;
        });
    }

    /** Completes with true when newly fetched values were activated, false when the active ones were kept. */
    public Task<Boolean> fetchAndActivate() {
        return runAsync(() -> {
            long now = System.currentTimeMillis();
            if (fetched == null || now - fetchTimeMillis >= minimumFetchIntervalInSeconds * 1000L) {
                fetched = readConfigFile();
                fetchTimeMillis = now;
                fetchedActivated = false;
            }
            if (fetchedActivated) {
                return false;
            }
            active = fetched;
            fetchedActivated = true;
            return true;
        });
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private Map<String, String> readConfigFile() throws FirebaseRemoteConfigException {
        File file = new File(app.getApplicationContext().getFilesDir(), CONFIG_FILE_NAME);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                values.put(key, value == JSONObject.NULL ? "" : value.toString());
            }
            return Collections.unmodifiableMap(values);
        } catch (Exception e) {
            throw new FirebaseRemoteConfigException("The client had an error while calling the backend!", e);
        }
    }

    /** Runs the work on this instance's thread and completes the returned task with its result or exception. */
    private <T> Task<T> runAsync(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
