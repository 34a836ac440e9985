package com.valtavo.lib.feature.dashboard;

/**
 * Posted by DashboardPingListener once every server has answered (kind 1 after a reply, 0 after a
 * failure): the presenter picks and shows the server with the lowest ping.
 */
public final class PingFinishedTask implements Runnable {
    public final int kind;
    public final DashboardPingListener listener;

    public PingFinishedTask(DashboardPingListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DashboardPresenterImpl presenter = listener.presenter;
        DashboardPresenterImpl.applyPingResults(presenter, presenter.servers);
    }
}
