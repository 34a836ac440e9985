// Stand-in for shadowsocks-android's core (not served by any registry): typed preference access
// over a KeyValuePair DAO.
package com.github.shadowsocks.preference

import com.github.shadowsocks.database.KeyValuePair

class RoomPreferenceDataStore(val kvPairDao: KeyValuePair.Dao) {
    fun getBoolean(key: String) = kvPairDao[key]?.boolean
    fun getLong(key: String) = kvPairDao[key]?.long

    fun getBoolean(key: String, defValue: Boolean) = getBoolean(key) ?: defValue
    fun getLong(key: String, defValue: Long) = getLong(key) ?: defValue

    fun putLong(key: String, value: Long) {
        kvPairDao.put(KeyValuePair(key).put(value))
    }
}
