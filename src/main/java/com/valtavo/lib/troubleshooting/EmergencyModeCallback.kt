package com.valtavo.lib.troubleshooting

/** Hears every change of the emergency mode state. */
interface EmergencyModeCallback {
    fun onConnectionStateChanged(state: EmergencyMode.State)
}
