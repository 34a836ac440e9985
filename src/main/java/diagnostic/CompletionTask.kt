package diagnostic

import com.valtavo.lib.troubleshooting.ConnectionDiagnosticListener
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager

/** Hands the end of a connection check to its listener on the UI thread. Kind 0 is the only one. */
class CompletionTask(
    val kind: Int,
    val manager: ConnectionDiagnosticManager,
    val listener: ConnectionDiagnosticListener,
    val success: Boolean
) : Runnable {
    override fun run() {
        listener.onDiagnosticResult(success)
    }
}
