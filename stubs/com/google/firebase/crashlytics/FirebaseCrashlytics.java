// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by any registry): one
// instance for the default FirebaseApp (real, firebase-common), made on first getInstance(), which throws
// IllegalStateException before FirebaseApp.initializeApp as the real one does; a new default app (e.g. after
// FirebaseApp.clearInstancesForTest) gets a new instance. It keeps the collection flag; no crash reports are
// collected or sent.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final FirebaseApp app;
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics(FirebaseApp app) {
        this.app = app;
    }

    /** Throws IllegalStateException when the default FirebaseApp is not initialized, like the real one. */
    public static FirebaseCrashlytics getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (FirebaseCrashlytics.class) {
            if (instance == null || instance.app != app) {
                instance = new FirebaseCrashlytics(app);
            }
            return instance;
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.v("FirebaseCrashlytics", "Crashlytics automatic data collection " + (enabled ? "ENABLED" : "DISABLED"));
    }
}
