/*
 * Runnable that carries one of two deferred navigation steps, chosen by mode, acting on target
 * with value as its payload. Mode 0 completes a server change for the activity that owns the
 * anonymous callback. If serverChangePending is still set, it records the server in App's static
 * selection fields, opens a fresh dashboard for that server's IP and highlights the dashboard
 * item. Any other mode acts on a NavigationActivity that is still alive, asking the app-open ad
 * manager to show an ad and passing a CodeActivationHandler in mode 2 to continue once the ad is
 * dismissed.
 */
package com.valtavo.lib.feature.naviagation;

import android.os.Bundle;

import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.feature.dashboard.DashboardFragment;

public final /* synthetic */ class NavigationTaskRunnable implements Runnable {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Object value;
    public final /* synthetic */ Object target;

    @Override
    public final void run() {
        int i = mode;
        Object value = this.value;
        Object target = this.target;
        switch (i) {
            case 0:
                NavigationActivity.AnonymousClass4.AnonymousClass1 anonymousClass1 = (NavigationActivity.AnonymousClass4.AnonymousClass1) target;
                Server server = (Server) value;
                NavigationActivity navigationActivity = anonymousClass1.val$b.this$0;
                // The flag is read when the task runs, not when it was posted, so a change
                // cancelled in the meantime is dropped.
                if (navigationActivity.serverChangePending) {
                    App.selectedServerIp = server.getIp();
                    App.serverSelected = true;
                    App.selectedServer = server;
                    String ip = server.getIp();
                    Bundle bundle = new Bundle();
                    // The new DashboardFragment gets the chosen IP through its argument bundle
                    // under the key argument_server_ip.
                    bundle.putString("argument_server_ip", ip);
                    DashboardFragment dashboardFragment = new DashboardFragment();
                    dashboardFragment.setArguments(bundle);
                    navigationActivity.showFragment(dashboardFragment);
                    navigationActivity.titleView.setText(R.string.status_disconnected_premium);
                    navigationActivity.selectNavItem(navigationActivity.dashboardNavItem);
                }
                // The flag is cleared whether or not the change was applied, so running the same
                // task twice applies it at most once.
                navigationActivity.serverChangePending = false;
                return;
            default:
                NavigationActivity navigationActivity2 = (NavigationActivity) target;
                Bundle bundle2 = (Bundle) value;
                boolean z = NavigationActivity.started;
                // An ad is only offered to an activity that is neither finishing nor destroyed.
                // Otherwise a null bundle opens the start screen directly, and a non-null bundle
                // does nothing.
                if (!navigationActivity2.isFinishing() && !navigationActivity2.isDestroyed()) {
                    ((App) navigationActivity2.getApplication()).appOpenManager.showAdIfAvailable(navigationActivity2, new CodeActivationHandler(2, navigationActivity2, bundle2));
                    return;
                }
                if (bundle2 == null) {
                    navigationActivity2.openStartScreen();
                    return;
                }
                return;
        }
    }

    /**
     * The second argument becomes target and the third becomes value, so callers pass the receiver
     * before the payload.
     */
    public /* synthetic */ NavigationTaskRunnable(int i, Object obj, Object obj2) {
        this.mode = i;
        this.target = obj;
        this.value = obj2;
    }
}
