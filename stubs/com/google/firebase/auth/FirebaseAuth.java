// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any registry): anonymous
// sign-in only, done locally. signInAnonymously completes on a background thread with a user holding a new random
// uid (or the user already signed in), which stays current in this process until signOut.
// One instance per FirebaseApp (real, firebase-common), made on first getInstance(app); a new app of the same name
// (e.g. after FirebaseApp.clearInstancesForTest) gets a new instance.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseAuth {

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** App name to the instance of that app. */
    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseAuth");
        thread.setDaemon(true);
        return thread;
    });
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("Provided FirebaseApp must not be null.");
        }
        synchronized (INSTANCES) {
            FirebaseAuth instance = INSTANCES.get(app.getName());
            if (instance == null || instance.app != app) {
                instance = new FirebaseAuth(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return runAsync(() -> {
            FirebaseUser user = currentUser;
            if (user == null) {
                StringBuilder uid = new StringBuilder(28);
                for (int i = 0; i < 28; i++) {
                    uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
                }
                user = new FirebaseUser(uid.toString());
                currentUser = user;
            }
            FirebaseUser signedIn = user;
            return () -> signedIn;
        });
    }

    public void signOut() {
        currentUser = null;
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
