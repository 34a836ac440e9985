// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions, not served by any registry):
// hands out callable references whose calls always fail (see HttpsCallableReference).
// One instance per FirebaseApp (real, firebase-common), made on first getInstance(app); a new app of the same name
// (e.g. after FirebaseApp.clearInstancesForTest) gets a new instance.
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseFunctions {

    /** App name to the instance of that app. */
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseFunctions");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseFunctions(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("Provided FirebaseApp must not be null.");
        }
        synchronized (INSTANCES) {
            FirebaseFunctions instance = INSTANCES.get(app.getName());
            if (instance == null || instance.app != app) {
                instance = new FirebaseFunctions(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name, executor);
    }
}
