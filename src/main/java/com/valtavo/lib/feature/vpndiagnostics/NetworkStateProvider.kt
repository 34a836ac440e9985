package com.valtavo.lib.feature.vpndiagnostics

/**
 * Tells a protocol check whether the device has a network at all; with none, the check fails at
 * once instead of waiting for its timeouts.
 */
interface NetworkStateProvider {
    fun isNetworkAvailable(): Boolean
}
