/*
 * One Rx callback with several roles, each picked by mode. As a Predicate, modes 0 and the default
 * keep non-zero integers, while modes 2 and 3 keep servers whose status is not FREE. As a
 * Function, it filters a list of servers down to the non-FREE ones, using mode 2 or 3, which
 * behave the same. As a Consumer, it receives errors and discards them.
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

public final /* synthetic */ class NavigationFilter implements Predicate, Consumer, Function {
    public final /* synthetic */ int mode;

    /**
     * Appends the exception's text to the builder and returns everything the builder holds so far,
     * so earlier contents are kept in the result.
     */
    public static String appendException(Exception e, StringBuilder builder) {
        builder.append(e.toString());
        return builder.toString();
    }

    @Override
    public final void accept(Object obj) {
        int i = mode;
        Throwable th = (Throwable) obj;
        // No mode logs, rethrows or shows the error; toString is called and its result is ignored.
        switch (i) {
            case 1:
                th.toString();
                return;
            case 6:
                th.toString();
                return;
            default:
                String str = App.TAG;
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        int i = mode;
        List list = (List) obj;
        switch (i) {
            case 4:
                // The list is turned into a flow, filtered through mode 2 and collected back. For
                // example, three servers of which two have status FREE leave one server.
                return new FlowableToListSingle(new FlowableFilter(Flowable.fromIterable(list), new NavigationFilter(2))).j();
            default:
                return new FlowableToListSingle(new FlowableFilter(Flowable.fromIterable(list), new NavigationFilter(3))).j();
        }
    }

    @Override
    public final boolean test(Object obj) {
        int i = mode;
        switch (i) {
            case 0:
                // A value of zero is dropped, so downstream consumers never see a count of 0.
                return ((Integer) obj).intValue() != 0;
            case 2:
                return ((Server) obj).getStatus() != Status.FREE;
            case 3:
                return ((Server) obj).getStatus() != Status.FREE;
            default:
                return ((Integer) obj).intValue() != 0;
        }
    }

    public /* synthetic */ NavigationFilter(int i) {
        this.mode = i;
    }
}
