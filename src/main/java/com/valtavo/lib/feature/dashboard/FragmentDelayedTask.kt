package com.valtavo.lib.feature.dashboard

import com.valtavo.lib.App
import com.valtavo.lib.VpnStatusProvider
import com.valtavo.lib.feature.naviagation.NavigationActivity

/**
 * The dashboard fragment's delayed and deferred steps, picked by kind:
 * 0, 1 load the banner (once the ads SDK is ready; again after a failed start);
 * 2 after the first connection off TV: the ads used while connected (loadAds, and the native ad);
 * 3 after the first OpenVPN consent and rebind: start OpenVPN again; 4 ends that first connection;
 * 5, 6 after a connect or reconnect tap: the connecting layout with a fresh circle;
 * 7 OpenVPN start retry while the service binds; 8 after a WireGuard stop: the idle layout;
 * 9 WireGuard down, 12 OpenVPN not connected: the disconnected state; 10 WireGuard in between:
 * the connecting layout; 11 the emergency mode's pending retry; 13 the resume work deferred in
 * Shadowsocks mode; 14 after resume: OpenVPN foregrounded with its status callback again (onPause
 * takes both away); 15 an already connected Shadowsocks service goes to the status stream.
 */
class FragmentDelayedTask(val fragment: DashboardFragment, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0, 1 -> fragment.loadBannerAd()
            2 -> {
                // The user may have left the dashboard within the 1.5 s.
                fragment.activity ?: return
                fragment.loadAds()
                // The native ad the disconnect question (CloseAppDialog) shows.
                App.loadNativeAd(fragment.context)
            }
            3, 7 -> fragment.startOpenVpn()
            4 -> fragment.firstConnection = false
            5, 6, 10 -> {
                fragment.circleTimer?.reset()
                fragment.setConnectingState(true)
            }
            8 -> fragment.setConnectingState(false)
            9, 12 -> fragment.setConnectedState(false)
            11 -> {
                val mode = (fragment.activity as NavigationActivity?)?.emergencyMode ?: return
                val retry = mode.pendingRetry ?: return
                mode.pendingRetry = null
                retry.run()
            }
            13 -> {
                if (!fragment.firstConnection) fragment.loadSavedServer()
                if (fragment.rewardPending) fragment.showRewardedAd()
                if (App.selectedServer != null && App.restoreServer) fragment.presenter.onServerSelected(App.selectedServer)
            }
            14 -> {
                val service = fragment.openVpnService ?: return
                service.setForegrounded(true)
                service.registerStatusCallback(fragment.openVpnStatusCallback)
            }
            15 -> VpnStatusProvider.publishStatus(true)
        }
    }
}
