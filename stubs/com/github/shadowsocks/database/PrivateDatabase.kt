// Stand-in for shadowsocks-android's core (not served by any registry): the private database,
// kept in memory for the life of the process (profiles only).
package com.github.shadowsocks.database

class PrivateDatabase private constructor() {
    companion object {
        private val instance by lazy { PrivateDatabase() }
        val profileDao: ProfileDao get() = instance.dao
    }

    private val dao = ProfileDao()

    class ProfileDao {
        private val profiles = LinkedHashMap<Long, Profile>()
        private var nextId = 1L

        @Synchronized
        operator fun get(id: Long): Profile? = profiles[id]?.copy()

        @Synchronized
        fun create(value: Profile): Long {
            val id = nextId++
            value.id = id
            profiles[id] = value.copy()
            return id
        }
    }
}
