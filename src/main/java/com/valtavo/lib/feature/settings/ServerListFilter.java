/*
 * Acts as several RxJava callbacks for the settings presenter, and kind decides which role
 * accept() plays: storing a loaded server list, reporting a load error, or filtering a list and
 * telling the view it loaded. apply() turns a list into a Single that emits only the servers
 * test() accepts. All roles share the presenter fields servers, selectedServer and userStatus, and
 * they touch the view only while it is attached.
 */
package com.valtavo.lib.feature.settings;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;

import io.reactivex.Flowable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableToListSingle;

import java.util.ArrayList;
import java.util.List;

public final class ServerListFilter implements Function<List<Server>, SingleSource<List<Server>>>, Consumer<Object>,
        Predicate<Server> {

    // Selects which callback this instance acts as in accept()
    public final int kind;
    public final SettingPresenterImpl presenter;

    public ServerListFilter(SettingPresenterImpl presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object o) {
        switch (kind) {
            case 1: {
                List<Server> servers = (List<Server>) o;
                presenter.servers = servers;
                // The list is stored even when the view is detached. The first server is shown as
                // the default only when nothing is selected yet, and an empty list leaves the view
                // unchanged.
                if (presenter.selectedServer == null && !servers.isEmpty() && presenter.isViewAttached()) {
                    Server server = servers.get(0);
                    ((SettingView) presenter.view).showSelectedServer(server);
                }
                return;
            }
            case 2: {
                if (presenter.isViewAttached()) {
                    ((SettingView) presenter.view).showServersError();
                }
                return;
            }
            case 3: {
                List<Server> servers = (List<Server>) o;
                List<Server> available = new ArrayList<>();
                for (Server server : servers) {
                    // This is the same rule as test(). A PRO user keeps every server, and any
                    // other user keeps only FREE ones. For example, a non-PRO user given statuses
                    // [FREE, PRO, FREE] keeps the two FREE servers.
                    if (Status.PRO != presenter.userStatus && Status.FREE != server.getStatus()) {
                        continue;
                    }
                    available.add(server);
                }
                if (presenter.isViewAttached()) {
                    if (presenter.selectedServer == null && !available.isEmpty()) {
                        ((SettingView) presenter.view).showSelectedServer(available.get(0));
                    }
                    ((SettingView) presenter.view).onServersLoaded(true);
                }
                return;
            }
            // Any kind other than 1 to 3 lands here, including kind 5, which apply() creates only
            // to use as a predicate.
            default: {
                if (presenter.isViewAttached()) {
                    ((SettingView) presenter.view).onServersLoaded(false);
                }
                return;
            }
        }
    }

    @Override
    public SingleSource<List<Server>> apply(List<Server> servers) {
        Flowable<Server> flowable = Flowable.fromIterable(servers);
        // test() ignores kind, so 5 only keeps accept() out of the other branches. An empty input
        // list yields a Single of an empty list.
        ServerListFilter predicate = new ServerListFilter(presenter, 5);
        FlowableFilter<Server> filtered = new FlowableFilter<>(flowable, predicate);
        return new FlowableToListSingle<>(filtered);
    }

    @Override
    public boolean test(Server server) {
        return Status.PRO == presenter.userStatus || Status.FREE == server.getStatus();
    }
}
