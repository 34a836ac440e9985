package app.firestore;

import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * The shared anonymous sign-in of the data source. Mode 0 signs in and emits the user (through
 * EmitterTaskListener modes 0 and 3); modes 1 and 2 are error hooks that drop the cached sign-in,
 * so the next call signs in afresh.
 */
public final class AuthUserFetcher implements SingleOnSubscribe, Consumer<Throwable> {

    public final int mode;
    public final FirestoreDataSource source;

    public AuthUserFetcher(FirestoreDataSource source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
        source.auth.signInAnonymously()
                .addOnSuccessListener(source.executor, new EmitterTaskListener(emitter, 0))
                .addOnFailureListener(source.executor, new EmitterTaskListener(emitter, 3));
    }

    @Override
    public void accept(Throwable error) {
        synchronized (source.lock) {
            source.cachedUser = null;
        }
    }
}
