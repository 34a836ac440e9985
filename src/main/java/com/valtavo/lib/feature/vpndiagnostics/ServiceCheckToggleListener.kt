/*
 * Forwards each change of a compound button's checked state to the fragment's presenter as the new
 * auto-mode setting.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.widget.CompoundButton

class ServiceCheckToggleListener(val fragment: VpnDiagnosticsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragment.presenter.onAutoModeChanged(isChecked)
    }
}
