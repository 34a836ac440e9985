// Stand-in for shadowsocks-android's core (not served by any registry): profile storage over the
// in-memory PrivateDatabase.
package com.github.shadowsocks.database

import java.sql.SQLException

object ProfileManager {
    @Throws(SQLException::class)
    fun createProfile(profile: Profile = Profile()): Profile {
        profile.id = 0
        profile.id = PrivateDatabase.profileDao.create(profile)
        return profile
    }

    @Throws(SQLException::class)
    fun getProfile(id: Long): Profile? = PrivateDatabase.profileDao[id]
}
