// Stand-in for shadowsocks-android's core (not served by any registry): traffic counters reported to
// ShadowsocksConnection callbacks.
package com.github.shadowsocks.aidl

data class TrafficStats(
    var txRate: Long = 0L,
    var rxRate: Long = 0L,
    var txTotal: Long = 0L,
    var rxTotal: Long = 0L,
)
