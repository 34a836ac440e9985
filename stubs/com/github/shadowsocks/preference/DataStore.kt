// Stand-in for shadowsocks-android's core (not served by any registry): the engine's settings
// (selected profile, direct-boot flag, asset stamp) in the public key/value store.
package com.github.shadowsocks.preference

import com.github.shadowsocks.Core
import com.github.shadowsocks.database.KeyValuePair
import com.github.shadowsocks.utils.DirectBoot
import com.github.shadowsocks.utils.Key

object DataStore {
    val publicStore = RoomPreferenceDataStore(KeyValuePair.MemoryDao())

    var profileId: Long
        get() = publicStore.getLong(Key.id, 0)
        set(value) {
            publicStore.putLong(Key.id, value)
            if (directBootAware) DirectBoot.update()
        }

    /** Direct boot is used only where the device supports it and the user turned it on. */
    val directBootAware: Boolean
        get() = Core.directBootSupported && publicStore.getBoolean(Key.directBootAware, false)
}
