/*
 * Calls the relayApi callable function with a payload map and emits the parsed result through a
 * Single. As a function it ignores the user it receives and returns a new Single for the same
 * payload, so the call can be chained after sign-in.
 */
package app.firestore;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;

import java.util.HashMap;

/**
 * Once a user is available, calls the relayApi function with the payload.
 */
public final class RelayApiSubscriber implements Function, SingleOnSubscribe {

    public final FirestoreDataSource source;
    public final HashMap map;

    public RelayApiSubscriber(FirestoreDataSource source, HashMap payload) {
        this.source   = source;
        this.map = payload;
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
        FirebaseFunctions firebaseFunctions = source.functions;
        HttpsCallableReference relayFn = firebaseFunctions.getHttpsCallable("relayApi");
        // Mode 1 parses the relay response, and mode 2 replaces any failure with the unavailable
        // error.
        relayFn.call(map)
                .addOnSuccessListener(source.executor, new EmitterTaskListener(emitter, 1))
                .addOnFailureListener(source.executor, new EmitterTaskListener(emitter, 2));
    }

    @Override
    public Object apply(Object authUser) {
        // The new subscriber shares this payload map, and each subscription makes its own call.
        return new SingleCreate<>(new RelayApiSubscriber(source, map));
    }
}
