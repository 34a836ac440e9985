/*
 * A single class that serves as RxJava predicate, error consumer and mapping function, with the
 * mode choosing the behaviour. As a predicate it passes non-zero values, or servers whose status
 * is not FREE. As a function it filters a server list through one of those predicates. As a
 * consumer it receives a Throwable.
 */
package com.valtavo.lib.feature.naviagation;

import com.valtavo.lib.App;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableToListSingle;

import java.util.List;

public final class ServerListFunction implements Predicate,Consumer,Function {
    public final int mode;
    public ServerListFunction(int mode) {
        this.mode=mode;
    }

    @Override
    public boolean test(Object d) {
        switch (this.mode){
            case 0:
                // Mode 0 and every unlisted mode compare against the boxed Integer 0, which fits
                // the counts that List::size produces upstream.
                return !d.equals(0);
            case 2:
                return ((Server)d).getStatus() != Status.FREE;
            case 3:
                return ((Server)d).getStatus() != Status.FREE;
            default:
                return !d.equals(0);
        }
    }
    @Override
    public void accept(Object d) {
        Throwable th = (Throwable) d;
        switch (this.mode) {
            case 1:
                th.toString();
                return;
            case 6:
                th.toString();
                return;
            default:
                String str = App.configVersion;
                return;
        }
    }
    // Keeps only the servers that are not free
    @Override
    public Object apply(Object d){
        switch (this.mode) {
            case 4:
                // blockingGet runs the filter synchronously, so a new list is built on the calling
                // thread in the original order.
                return new FlowableToListSingle<>(new FlowableFilter<>(Flowable.fromIterable((List) d), new ServerListFunction(2))).blockingGet();
            default:
                return new FlowableToListSingle<>(new FlowableFilter<>(Flowable.fromIterable((List) d), new ServerListFunction(3))).blockingGet();
        }
    }
    /**
     * Appends the exception's toString and returns the builder's full contents, including anything
     * already in it.
     */
    public static String appendException(Exception exc, StringBuilder sb) {
        sb.append(exc.toString());
        return sb.toString();
    }
}
