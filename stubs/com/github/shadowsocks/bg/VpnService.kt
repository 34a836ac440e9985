// Stand-in for shadowsocks-android's core (not served by any registry): the VPN service that
// ShadowsocksConnection binds. It only hands out the in-process engine (BaseService.binder); no
// tunnel is ever established.
package com.github.shadowsocks.bg

import android.content.Intent
import android.os.IBinder
import com.github.shadowsocks.utils.Action

class VpnService : android.net.VpnService() {
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == Action.SERVICE) BaseService.binder else super.onBind(intent)
}
