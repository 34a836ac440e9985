// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions, not served by any registry):
// a callable function of the project. There is no functions backend in this build (the relay / licence functions
// are server-side): every call completes on a background thread with FirebaseFunctionsException UNAVAILABLE, so a
// code activation or licence request is always refused.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public class HttpsCallableReference {

    private final String name;
    private final Executor executor;

    HttpsCallableReference(String name, Executor executor) {
        this.name = name;
        this.executor = executor;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        executor.execute(() -> source.setException(new FirebaseFunctionsException("Function " + name
                + " is not available: no Cloud Functions backend in this build",
                FirebaseFunctionsException.Code.UNAVAILABLE, null)));
        return source.getTask();
    }
}
