package com.valtavo.lib.feature.dashboard

import android.widget.RadioGroup
import com.valtavo.lib.R

/** The user picked a protocol radio: 0 OpenVPN, 1 Shadowsocks, 2 WireGuard go to the presenter. */
class ProtocolCheckedChangeListener(val fragment: DashboardFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val protocol = when (checkedId) {
            R.id.openVpnRadio -> 0
            R.id.shadowsocksRadio -> 1
            R.id.wireGuardRadio -> 2
            else -> return
        }
        fragment.presenter.chooseProtocol(protocol)
    }
}
