/*
 * Implements dispose() in one of two ways, chosen by the tag a: tag 0 detaches a listener from a
 * shared per-path file observer, and any other tag withdraws a Runnable from a handler. The fields
 * b and c hold the operands, and their types depend on the tag.
 */
package androidx.datastore.core;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.android.HandlerContext;

public final class a_2 implements DisposableHandle {
    public final int a;

    public final Object b;
    public final Object c;

    /**
     * For tag 0, obj is the path String and obj2 the listener Function1; for other tags, obj is
     * the HandlerContext and obj2 the Runnable.
     */
    public a_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }

    @Override
    public final void dispose() {
        int i = this.a;
        Object obj = this.c;
        Object obj2 = this.b;
        switch (i) {
            case 0:
                // Detach the listener from the observer for this path; stop watching once none are left.
                String s = (String) obj2;
                // Holding this lock keeps the lookup, the removal and the map update atomic with
                // respect to other code that locks MulticastFileObserver.c.
                synchronized (MulticastFileObserver.c) {
                    MulticastFileObserver.b.getClass();
                    LinkedHashMap hashMap = MulticastFileObserver.d;
                    MulticastFileObserver multicastFileObserver = (MulticastFileObserver) hashMap.get(s);
                    // If no observer exists for the path, this branch does nothing, so calling
                    // dispose twice has no further effect.
                    if (multicastFileObserver != null) {
                        multicastFileObserver.a.remove((Function1) obj);
                        if (multicastFileObserver.a.isEmpty()) {
                            hashMap.remove(s);
                            multicastFileObserver.stopWatching();
                        }
                    }
                    Unit unit = Unit.INSTANCE;
                }
                return;
            default:
                // Cancel a Runnable posted to the handler.
                ((HandlerContext) obj2).c.removeCallbacks((Runnable) obj);
                return;
        }
    }
}
