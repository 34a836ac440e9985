// Stand-in for shadowsocks-android's core (not served by any registry): the constant keys and
// intent actions the stand-in uses.
package com.github.shadowsocks.utils

object Key {
    const val DB_PUBLIC = "config.db"
    const val id = "profileId"
    const val directBootAware = "directBootAware"
    const val assetUpdateTime = "assetUpdateTime"
}

object Action {
    const val SERVICE = "com.github.shadowsocks.SERVICE"
}
