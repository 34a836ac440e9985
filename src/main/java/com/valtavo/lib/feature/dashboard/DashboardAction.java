package com.valtavo.lib.feature.dashboard;

import io.reactivex.functions.Action;

/**
 * RxJava Action of the presenter; kind 0 ends a config load (doAfterTerminate: the loading
 * indicator goes), kind 1 ends the session-duration stream (its subscriber is dropped, so the
 * next subscribeToStatus subscribes again).
 */
public final class DashboardAction implements Action {
    public final int kind;
    public final DashboardPresenterImpl presenter;

    public DashboardAction(DashboardPresenterImpl presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            if (presenter.isViewAttached()) {
                ((DashboardView) presenter.view).setProgressVisible(false);
            }
        } else {
            presenter.statusSubscriber = null;
        }
    }
}
