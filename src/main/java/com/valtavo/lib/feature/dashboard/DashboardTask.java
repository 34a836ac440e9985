/*
 * Runs one dashboard step chosen by kind: 0 reacts to a WireGuard tunnel state on the fragment, 1
 * pings a server list for the presenter, 2 stops the WireGuard service, and any other kind shows
 * IP and country parsed from an HTTP response. target and payload are untyped, so each kind casts
 * them to the types its constructor call supplied.
 */
package com.valtavo.lib.feature.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.data.pojo.IpResponse;
import com.valtavo.lib.util.PingHelper;
import com.wg.WireGuardVpnService;
import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;

import okhttp3.Response;

public final class DashboardTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Ping constructor: kind is fixed at 1 and the list becomes the payload passed to
     * PingHelper.ping.
     */
    public DashboardTask(DashboardPresenterImpl presenter, PingHelper pingHelper, ArrayList arrayList) {
        this.kind = 1;
        this.target = presenter;
        this.payload = arrayList;
    }

    public DashboardTask(DashboardFragment fragment, Object obj, int kind) {
        this.kind = kind;
        this.target = fragment;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Reacts to a tunnel state change.
                DashboardFragment fragment = (DashboardFragment) this.target;
                Tunnel.State vpnState = (Tunnel.State) this.payload;
                Handler handler = fragment.timerHandler;
                // removeCallbacksAndMessages(null) drops everything pending on timerHandler, so
                // each new state cancels the delayed task an earlier state posted; UP acts at
                // once, while DOWN and other states post FragmentDelayedTask 9 or 10 after 700 ms.
                switch (vpnState) {
                    case UP:
                        handler.removeCallbacksAndMessages(null);
                        App.isConnected = true;
                        fragment.setConnectedState(true);
                        break;
                    case DOWN:
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new FragmentDelayedTask(fragment, 9), 700L);
                        break;
                    default:
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new FragmentDelayedTask(fragment, 10), 700L);
                        break;
                }
                break;
            case 1:
                DashboardPresenterImpl presenter = (DashboardPresenterImpl) this.target;
                // Ping results go to a DashboardPingListener bound to the presenter.
                PingHelper.ping((ArrayList) this.payload, new DashboardPingListener(presenter));
                break;
            case 2:
                DashboardFragment stoppingFragment = (DashboardFragment) this.target;
                Context context = (Context) this.payload;
                try {
                    // The fragment's callback is unregistered before the service stops; if either
                    // throws, the exception is printed and App.isConnected and the connected state
                    // are left unchanged.
                    WireGuardVpnService.Companion.unregisterCallback(stoppingFragment);
                    context.stopService(new Intent(context, WireGuardVpnService.class));
                    App.isConnected = false;
                    stoppingFragment.setConnectedState(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                DashboardFragment ipFragment = (DashboardFragment) this.target;
                Response response = (Response) this.payload;
                try {
                    Gson gson = new Gson();
                    // string() reads the body once; a parse failure or other exception is printed
                    // and nothing is shown, as with a null parse result.
                    String body = response.body().string();
                    IpResponse ipResponse = (IpResponse) gson.fromJson(body, IpResponse.class);
                    if (ipResponse != null) {
                        ipFragment.showIpInfo(ipFragment.getActivity(), ipResponse.getIp() + "\n" + ipResponse.getCountry());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
