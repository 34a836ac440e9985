// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck, not served by any registry): keeps the
// installed provider factory; no attestation is done and no App Check tokens exist in this build.
// One instance per FirebaseApp (real, firebase-common), made on first getInstance(app); a new app of the same name
// (e.g. after FirebaseApp.clearInstancesForTest) gets a new instance.
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAppCheck {

    /** App name to the instance of that app. */
    private static final Map<String, FirebaseAppCheck> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private volatile AppCheckProviderFactory providerFactory;

    private FirebaseAppCheck(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAppCheck getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("Provided FirebaseApp must not be null.");
        }
        synchronized (INSTANCES) {
            FirebaseAppCheck instance = INSTANCES.get(app.getName());
            if (instance == null || instance.app != app) {
                instance = new FirebaseAppCheck(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        providerFactory = factory;
    }
}
