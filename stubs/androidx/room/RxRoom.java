// Stand-in for androidx.room:room-rxjava2 (RxRoom; not served by any registry): only the member the project calls.
// createSingle runs the query block through Room's own DBUtil.performBlocking on the database (a real read of
// the real database) each time the Single is subscribed, as room-rxjava2 does; a null result fails the Single,
// as an empty result set does there.
package androidx.room;

import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;

import io.reactivex.Single;

import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

public final class RxRoom {

    private RxRoom() {
    }

    public static <T> Single<T> createSingle(RoomDatabase db, boolean isReadOnly, boolean inTransaction,
            Function1<? super SQLiteConnection, ? extends T> block) {
        return Single.create(emitter -> {
            try {
                T result = DBUtil.performBlocking(db, isReadOnly, inTransaction, block);
                if (result == null) {
                    throw new NoSuchElementException("Query returned empty result set.");
                }
                emitter.onSuccess(result);
            } catch (Throwable error) {
                emitter.tryOnError(error);
            }
        });
    }
}
