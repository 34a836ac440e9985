/*
 * Keeps an offset between server time and device time in the "winback" preferences and applies it
 * to the device clock. syncServerTime writes the offset, while currentServerTime reads it back and
 * adds it to System.currentTimeMillis.
 */
package com.valtavo.lib.feature.paywall

import android.content.Context
import android.content.SharedPreferences

/** Persists the offset between the server clock and the device clock. */
class WinbackStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("winback", Context.MODE_PRIVATE)

    /**
     * With no stored offset the default of 0 makes this plain device time.
     */
    fun currentServerTime(): Long = System.currentTimeMillis() + prefs.getLong("serverTimeOffset", 0L)

    companion object {
        // Process-wide, starting at Long.MIN_VALUE, and never loaded from preferences, so the
        // first sync after a process start always writes.
        @Volatile
        @JvmField
        var cachedOffset: Long = Long.MIN_VALUE

        /** Persists the server clock offset. No SharedPreferences write is performed when the offset
         *  changed by less than 5 seconds since the last stored one. */
        @JvmStatic
        fun syncServerTime(context: Context, serverTimeMillis: Long) {
            val offset = serverTimeMillis - System.currentTimeMillis()
            // Example: cached offset 10_000 and new offset 13_000 differ by 3_000, which is under
            // 5_000, so the call returns before touching cachedOffset or preferences.
            if (cachedOffset != Long.MIN_VALUE && Math.abs(offset - cachedOffset) < 5_000) return
            cachedOffset = offset
            WinbackStore(context).prefs.edit()
                .putLong("serverTimeOffset", serverTimeMillis - System.currentTimeMillis())
                .apply()
        }
    }
}
