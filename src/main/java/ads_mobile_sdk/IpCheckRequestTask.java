/*
 * Request thread of the dashboard's TV IP check (kind 7, the only kind in use): runs the request
 * and hands the response to DashboardTask, which reads it on this thread and shows the address.
 */
package ads_mobile_sdk;

import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.dashboard.DashboardTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class IpCheckRequestTask implements Runnable {
    public final Object target;
    public final OkHttpClient client;
    public final Request request;
    public final int kind;

    public IpCheckRequestTask(Object target, OkHttpClient client, Request request, int kind) {
        this.target = target;
        this.client = client;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            Response response = client.newCall(request).execute();
            new DashboardTask((DashboardFragment) target, response, kind).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
