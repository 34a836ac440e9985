/*
 * One class serves as the RxJava function, consumer and predicate for the settings presenter's
 * server load, with kind choosing its role. SettingPresenterImpl.loadServers uses kind 0 as the
 * flatMap function, kind 1 as the success consumer and kind 2 as the error consumer. apply creates
 * a kind 3 instance to act as the filter predicate. The filter reads the presenter's status, and
 * the success path writes the presenter's servers field.
 */
package com.valtavo.lib.feature.settings;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

public final class ServerListOperator implements Function, Consumer, Predicate {

    public final int kind;
    public final SettingPresenterImpl presenter;

    public ServerListOperator(SettingPresenterImpl presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    public void accept(Object object) {
        switch (kind) {
            case 1: {
                List<Server> servers = (List<Server>) object;
                presenter.servers = servers;
                // A stored selection takes precedence, so the first loaded server is shown only
                // when none is selected; an empty list shows nothing.
                if (presenter.selectedServer == null && !servers.isEmpty()) {
                    if (presenter.isViewAttached()) {
                        Server server = servers.get(0);
                        ((SettingView) presenter.view).showServer(server);
                    }
                }
                break;
            }
            default: {
                // Reached by the error consumer, kind 2; the error value itself is not inspected.
                if (presenter.isViewAttached())
                    ((SettingView) presenter.view).showServersError();
            }
        }
    }

    @Override
    public Object apply(Object object) {
        List<Server> source = (List<Server>) object;
        // Each server is tested by a kind 3 instance against the presenter's status at the time
        // the filter runs.
        Flowable<Server> filtered = Flowable.fromIterable(source)
                .filter(new ServerListOperator(presenter, 3));
        return filtered.toList();
    }

    @Override
    public boolean test(Object object) {
        Server server = (Server) object;
        // PRO users keep every server, and anyone else keeps only FREE ones. E.g. a FREE user with
        // one FREE and one PRO server gets a one-item list; a null status also keeps only FREE
        // servers.
        return presenter.status == Status.PRO ||
                Status.FREE == server.getStatus();
    }
}
