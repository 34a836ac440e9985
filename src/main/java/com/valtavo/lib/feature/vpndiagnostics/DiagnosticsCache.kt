/*
 * Keeps the latest diagnostic result for each VPN protocol as JSON in private SharedPreferences
 * and picks the best protocol from them. saveResult stamps a result with the time and a status of
 * "OK" or "FAILED", then writes it under that protocol's key. loadResult reads it back and drops
 * entries that fail validation. getBestProtocol loads all three and returns the highest-starred OK
 * one.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.valtavo.lib.util.Protocol

class DiagnosticsCache(context: Context) {

    companion object {

        /**
         * Each protocol has one key, so a new save overwrites that protocol's previous result.
         */
        fun getStorageKey(protocol: Protocol): String {
            return when (protocol) {
                Protocol.OPENVPN -> "openvpn_result"
                Protocol.SS      -> "ss_result"
                Protocol.WG      -> "wg_result"
            }
        }
    }

    val prefs: SharedPreferences =
        context.getSharedPreferences("diagnostics_cache", Context.MODE_PRIVATE)

    val gson = Gson()

    data class CachedResult(
        val protocol: String,
        val timestamp: Long,
        val status: String,
        val stars: Float,
        val detailedStatus: VpnProtocolChecker.DetailedStatus
    )

    fun saveResult(
        protocol: Protocol,
        status: VpnProtocolChecker.ProtocolCheckStatus,
        stars: Float,
        detailedStatus: VpnProtocolChecker.DetailedStatus
    ) {
        // Any status other than OK is stored as FAILED, so valid entries only ever carry these two
        // strings.
        val cachedResult = CachedResult(
            protocol = protocol.name,
            timestamp = System.currentTimeMillis(),
            status = if (status == VpnProtocolChecker.ProtocolCheckStatus.OK) "OK" else "FAILED",
            stars = stars,
            detailedStatus = detailedStatus
        )

        val key = getStorageKey(protocol)
        prefs.edit().putString(key, gson.toJson(cachedResult)).apply()
    }

    fun loadResult(protocol: Protocol): CachedResult? {
        val key = getStorageKey(protocol)
        val json = prefs.getString(key, null) ?: return null

        return try {
            // Gson can leave non-null Kotlin properties null when the JSON lacks them, so the
            // checks below test each field.
            val result = gson.fromJson(json, CachedResult::class.java) ?: return null
            // Drop entries that no longer parse into a valid result
            if (result.protocol.isNullOrEmpty() ||
                result.detailedStatus == null ||
                (result.status != "OK" && result.status != "FAILED") ||
                (result.protocol != Protocol.OPENVPN.name &&
                        result.protocol != Protocol.SS.name &&
                        result.protocol != Protocol.WG.name)
            ) {
                prefs.edit().remove(key).apply()
                null
            } else {
                result
            }
        } catch (e: Exception) {
            // A string that throws while parsing yields null but stays stored.
            null
        }
    }

    fun getBestProtocol(): Protocol? {
        val okResults = listOf(
            loadResult(Protocol.OPENVPN),
            loadResult(Protocol.SS),
            loadResult(Protocol.WG)
        )
            .filterNotNull()
            .filter { it.status == "OK" }
            .sortedByDescending { it.stars }

        // sortedByDescending is stable, so equal stars keep the OPENVPN, SS, WG order; no OK
        // result gives null.
        return when (okResults.firstOrNull()?.protocol) {
            Protocol.OPENVPN.name -> Protocol.OPENVPN
            Protocol.SS.name      -> Protocol.SS
            Protocol.WG.name      -> Protocol.WG
            else                  -> null
        }
    }
}
