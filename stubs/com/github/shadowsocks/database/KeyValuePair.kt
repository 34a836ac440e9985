// Stand-in for shadowsocks-android's core (not served by any registry): one typed key/value entry
// of the public store, and the store's DAO (kept in memory for the life of the process).
package com.github.shadowsocks.database

import java.nio.ByteBuffer

class KeyValuePair() {
    companion object {
        const val TYPE_UNINITIALIZED = 0
        const val TYPE_BOOLEAN = 1
        const val TYPE_LONG = 3
    }

    interface Dao {
        operator fun get(key: String): KeyValuePair?
        fun put(value: KeyValuePair): Long
    }

    /** The public store's DAO: entries live in memory for the life of the process. */
    class MemoryDao : Dao {
        private val entries = HashMap<String, KeyValuePair>()

        @Synchronized
        override fun get(key: String): KeyValuePair? = entries[key]

        @Synchronized
        override fun put(value: KeyValuePair): Long {
            entries[value.key] = value
            return 1
        }
    }

    var key: String = ""
    var valueType: Int = TYPE_UNINITIALIZED
    var value: ByteArray = ByteArray(0)

    val boolean: Boolean?
        get() = if (valueType == TYPE_BOOLEAN) ByteBuffer.wrap(value).get() != 0.toByte() else null
    val long: Long?
        get() = if (valueType == TYPE_LONG) ByteBuffer.wrap(value).long else null

    constructor(key: String) : this() {
        this.key = key
    }

    fun put(value: Long): KeyValuePair {
        valueType = TYPE_LONG
        this.value = ByteBuffer.allocate(8).putLong(value).array()
        return this
    }
}
