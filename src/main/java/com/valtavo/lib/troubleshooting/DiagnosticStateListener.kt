package com.valtavo.lib.troubleshooting

/** Hears that the state of a connection check changed (ConnectionDiagnosticManager.stateListener). */
interface DiagnosticStateListener {
    fun onStateChanged()
}
