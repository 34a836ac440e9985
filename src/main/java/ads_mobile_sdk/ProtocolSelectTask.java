/*
 * UI-thread step of the dashboard (kind 3, the only kind in use): DashboardFragment.onProtocolChanged
 * checks the protocol radio with that index.
 */
package ads_mobile_sdk;

import com.valtavo.lib.feature.dashboard.DashboardFragment;

public final class ProtocolSelectTask implements Runnable {
    public final Object target;
    public final int index;
    public final int kind;

    public ProtocolSelectTask(Object target, int index, int kind) {
        this.target = target;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((DashboardFragment) target).selectProtocol(index);
    }
}
