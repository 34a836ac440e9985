/*
 * Adapts one stored target to both an RxJava Consumer and an activity-result callback, with kind
 * choosing how the target is cast and what the incoming value means. Kind 0 reads the result as a
 * location permission map for a GpsMockFragment, and any other kind reads it as an ActivityResult
 * for a VpnDiagnosticsFragment.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.Manifest
import android.app.Activity
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.valtavo.lib.R
import io.reactivex.functions.Consumer

class CallbackAdapter(
    private val target: Any,
    private val kind: Int,
) : Consumer<Any?>, ActivityResultCallback<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(p0: Any?) {
        // Every kind gives the value to the target as a one-argument function.
        when (kind) {
            2 -> (target as Function1<Any?, Unit>).invoke(p0)
            else -> (target as Function1<Any?, Unit>).invoke(p0)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(p0: Any?) {
        when (kind) {
            0 -> (target as GpsMockFragment).apply {
                val result = p0 as Map<String, Boolean>
                // Both permissions must map to true, so a missing key counts as denied.
                if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true &&
                    result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                ) {
                    updateCurrentLocation()
                } else {
                    tvCurrent.text = getString(R.string.permission_denied)
                    showMessage(requireActivity(), R.string.state_need_location)
                }
            }

            else -> (target as VpnDiagnosticsFragment).apply {
                val result = p0 as ActivityResult
                val action = pendingAction
                // pendingAction is cleared before the context check, so it runs at most once and
                // is never left set after a result arrives.
                pendingAction = null
                val ctx = context ?: return
                // VpnService.prepare returns null only when consent is already in place, so
                // RESULT_OK alone is not enough.
                if (result.resultCode == Activity.RESULT_OK && VpnService.prepare(ctx) == null) {
                    action?.invoke()
                } else {
                    showMessage(requireActivity(), R.string.message_vpn_permission_denied)
                }
            }
        }
    }
}
