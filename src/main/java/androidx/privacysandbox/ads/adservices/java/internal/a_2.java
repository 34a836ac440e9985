/*
 * Adapts a kotlinx Deferred to a callback future. The resolver registers a completion listener
 * that carries the completer and the Deferred, and returns a fixed label describing the future.
 */
package androidx.privacysandbox.ads.adservices.java.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.JobSupport;

public final class a_2 implements CallbackToFutureAdapter.Resolver {
    public final Deferred a;

    public a_2(Deferred deferred) {
        this.a = deferred;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object g(CallbackToFutureAdapter.Completer completer) {
        Deferred deferred = this.a;
        CoroutineAdapterKt$asListenableFuture$1$1 listener = new CoroutineAdapterKt$asListenableFuture$1$1(completer, deferred);
        ((JobSupport) deferred).invokeOnCompletion(listener);
        return "Deferred.asListenableFuture";
    }
}
