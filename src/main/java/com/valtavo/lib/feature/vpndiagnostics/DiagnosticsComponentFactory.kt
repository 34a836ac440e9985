package com.valtavo.lib.feature.vpndiagnostics

// kind 0 creates a DiagnosticsCache, any other kind a ServiceChecker
class DiagnosticsComponentFactory(
    val presenter: VpnDiagnosticsPresenterImpl,
    val kind: Int
) : Function0<Any> {
    /**
     * Each call builds a new instance; nothing is cached here.
     */
    override fun invoke(): Any = when (kind) {
        0 -> DiagnosticsCache(presenter.context)
        else -> ServiceChecker()
    }
}
