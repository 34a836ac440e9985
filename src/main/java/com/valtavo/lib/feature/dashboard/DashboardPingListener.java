package com.valtavo.lib.feature.dashboard;

import android.os.Handler;
import android.os.Looper;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.util.PingHelper;
import com.valtavo.lib.util.PingUtils;

class DashboardPingListener implements PingHelper.PingListener {
    public final DashboardPresenterImpl presenter;

    public DashboardPingListener(DashboardPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onSuccess(long time, String url) {
        DashboardPresenterImpl presenter = this.presenter;
        presenter.pingCount++;
        for (Server server : presenter.servers) {
            if (("http://" + server.getIp()).equals(url)) {
                float ping = time;
                server.setPing(ping);
                server.setSignal(PingUtils.getSignal(ping));
                break;
            }
        }
        // Results are applied once every server has answered
        if (presenter.pingCount == presenter.servers.size()) {
            new Handler(Looper.getMainLooper()).post(new PingFinishedTask(this, 1));
        }
    }

    @Override
    public final void onError(String url, String error) {
        DashboardPresenterImpl presenter = this.presenter;
        presenter.pingCount++;
        for (Server server : presenter.servers) {
            if (("http://" + server.getIp()).equals(url)) {
                // A failed host gets 999 as its ping, so any server that answered in under 999 ms
                // ranks ahead of it when pings are compared.
                server.setPing(999.0F);
                server.setSignal(PingUtils.getSignal(999.0F));
                break;
            }
        }
        if (presenter.pingCount == presenter.servers.size()) {
            new Handler(Looper.getMainLooper()).post(new PingFinishedTask(this, 0));
        }
    }
}
