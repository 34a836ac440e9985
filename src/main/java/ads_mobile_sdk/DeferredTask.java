package ads_mobile_sdk;

import com.services.RemoteConfigHelper;

import java.util.concurrent.TimeoutException;

/**
 * App-own deferred tasks chosen by kind: 24 ends a remote config fetch that has not answered in
 * time; 15 tells the PRO reward listener that its rewarded ad has loaded; 20 re-sends the WireGuard
 * tunnel state to a status callback.
 */
public final class DeferredTask implements Runnable {
    public final Object target;
    public final int kind;

    public DeferredTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15:
                // App.OnRewardedAdLoadedCallback declares no method: the listener has nothing to do.
                return;
            case 20:
                // WireGuardVpnService.registerCallback: the tunnel's state once more, 2.5 s later.
                ((com.wg.VpnStatusCallback) target).onStateChanged(com.wg.WireGuardVpnService.Companion.getTunnelState(), "");
                return;
            default:
                RemoteConfigHelper helper = (RemoteConfigHelper) target;
                if (helper.failureListener != null) {
                    helper.failureListener.onFailure(new TimeoutException("Remote config fetch timed out"));
                }
        }
    }
}
