package com.wg

import com.wireguard.android.backend.Tunnel

/**
 * What WireGuardVpnService reports to the screens registered through registerCallback: the tunnel
 * state (with a short message), the traffic speed and the seconds left of a timed session.
 */
interface VpnStatusCallback {
    fun onStateChanged(state: Tunnel.State, message: String)

    /** Upload and download speed, already formatted (formatSpeed). */
    fun onSpeedChanged(tx: String, rx: String)

    fun onTimeLeftChanged(seconds: Int)
}
