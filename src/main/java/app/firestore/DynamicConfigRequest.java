/*
 * One class plays two roles in an Rx chain: as a Function it turns the signed-in user into a new
 * Single built over a copy of itself, and as that Single's subscribe body it calls the
 * "getDynamicConfig" callable with the stored body, answering on source.executor.
 */
package app.firestore;

import com.google.firebase.functions.HttpsCallableResult;
import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;

import java.util.HashMap;
import java.util.Map;

/**
 * Once a user is available, asks the dynamic-config callable for the config of one server
 * ({protocol, ip}); the answer is the config text, directly or as the "config" entry of a map.
 */
public final class DynamicConfigRequest implements Function, SingleOnSubscribe {

    public final FirestoreDataSource source;
    public final HashMap body;
    public final String key;

    public DynamicConfigRequest(FirestoreDataSource source, HashMap body, String key) {
        this.source = source;
        this.body = body;
        this.key = key;
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
        source.functions.getHttpsCallable("getDynamicConfig").call(body)
                .addOnSuccessListener(source.executor, result -> {
                    Object data = ((HttpsCallableResult) result).getData();
                    // A map answer is narrowed to its "config" entry; a map without that key
                    // yields null, which then fails the String check below.
                    if (data instanceof Map) {
                        data = ((Map) data).get("config");
                    }
                    // Null, non-String or empty data becomes an error that names the key, so an
                    // empty config never reaches subscribers as a success.
                    if (data instanceof String && !((String) data).isEmpty()) {
                        FirestoreDataSource.emitSuccess(emitter, data);
                    } else {
                        FirestoreDataSource.emitError(emitter, new Exception("no dynamic config for " + key));
                    }
                })
                .addOnFailureListener(source.executor, new EmitterTaskListener(emitter, 3));
    }

    @Override
    public Object apply(Object authUser) {
        // The incoming user is ignored; the copy shares source, body and key, and each
        // subscription makes its own callable request.
        return new SingleCreate<>(new DynamicConfigRequest(source, body, key));
    }
}
