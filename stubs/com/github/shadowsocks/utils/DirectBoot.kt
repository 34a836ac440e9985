// Stand-in for shadowsocks-android's core (not served by any registry): the direct-boot copy of the
// selected profile, kept in memory for the life of the process.
package com.github.shadowsocks.utils

import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object DirectBoot {
    @Volatile
    private var deviceProfile: Profile? = null

    fun getDeviceProfile(): Profile? = deviceProfile

    fun clean() {
        deviceProfile = null
    }

    fun update(profile: Profile? = ProfileManager.getProfile(DataStore.profileId)) {
        if (profile == null) clean() else deviceProfile = profile.copy()
    }

    /** No traffic is counted by the stand-in engine, so there is nothing to write back; the copy is refreshed. */
    fun flushTrafficStats() {
        update()
    }
}
