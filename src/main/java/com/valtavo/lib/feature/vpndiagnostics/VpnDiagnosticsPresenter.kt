package com.valtavo.lib.feature.vpndiagnostics

import android.content.Intent
import com.valtavo.lib.util.Protocol

/** What the diagnostics screen asks of its presenter (VpnDiagnosticsPresenterImpl). */
interface VpnDiagnosticsPresenter {

    /** What the presenter asks back of the screen's host: the VPN around a check. */
    interface Callback {
        fun startVpnService(intent: Intent)

        fun isVpnConnected(): Boolean

        fun stopVpnAndRun(onStopped: () -> Unit)

        fun requirePermission(action: () -> Unit)

        fun onCheckingStarted(protocol: Protocol?, needsVpnStop: Boolean)
    }

    fun attachView(view: VpnDiagnosticsView)

    fun setCallback(callback: Callback)

    fun setNetworkStateProvider(provider: NetworkStateProvider)

    fun onCheckProtocolClicked(protocol: Protocol)

    fun onCheckAllProtocolsClicked()

    fun cancelChecks()

    fun applyAutoMode(enabled: Boolean)

    fun onAutoModeChanged(enabled: Boolean)

    fun onSpeedTestClicked()

    fun onGpsMockClicked()

    fun onWebrtcCheckClicked()

    fun onCheckServicesClicked()

    fun onMoreServicesClicked()

    fun onCheckWebsiteClicked(url: String)

    fun onPause()

    fun onDestroy()
}
