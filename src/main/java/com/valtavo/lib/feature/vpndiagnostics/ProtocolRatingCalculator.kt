package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol
import kotlin.math.roundToInt

/**
 * Rates a checked protocol from 0 to 5 out of its detailed status, with the thresholds the
 * details panel of VpnDiagnosticsFragment shows: ping under 80 ms gives 5, up to 150 ms 3, more 1;
 * stability (jitter) under 20 ms 5, up to 55 ms 3, more 1; download from 10 Mbps 5, from 5 Mbps 3,
 * less 1; upload from 5 Mbps 5, from 2 Mbps 3, less 1; a failed measurement 0. A tunnel that did
 * not come up rates 0. The IP check counts as one more part: 5 when the IP seen through the tunnel
 * is the server's, 1 otherwise. The rating is the mean of the parts that were measured.
 */
object ProtocolRatingCalculator {

    @JvmStatic
    fun calculateRating(
        protocol: Protocol,
        details: VpnProtocolChecker.DetailedStatus,
        allResults: Map<Protocol, VpnProtocolChecker.DetailedStatus>
    ): Float {
        if (details.connection != "OK") return 0f
        val parts = ArrayList<Int>()
        parts += if (details.ip == "OK") 5 else 1
        details.ping?.let { parts += if (it < 80) 5 else if (it <= 150) 3 else 1 }
        details.stability?.let { parts += if (it < 20) 5 else if (it <= 55) 3 else 1 }
        when {
            details.downloadError != null -> parts += 0
            details.download != null -> parts += if (details.download >= 10.0) 5 else if (details.download >= 5.0) 3 else 1
        }
        when {
            details.uploadError != null -> parts += 0
            details.upload != null -> parts += if (details.upload >= 5.0) 5 else if (details.upload >= 2.0) 3 else 1
        }
        return (parts.sum().toFloat() / parts.size).coerceIn(0f, 5f)
    }

    /** Final ratings of every protocol of a run; null when no protocol has a result. */
    @JvmStatic
    fun computeScores(results: Map<Protocol, VpnProtocolChecker.DetailedStatus>): Map<Protocol, Float>? {
        if (results.isEmpty()) return null
        return results.mapValues { (protocol, details) -> calculateRating(protocol, details, results) }
    }

    /** Whole stars shown for a rating, 0 to 5. */
    @JvmStatic
    fun stars(score: Float): Int = score.roundToInt().coerceIn(0, 5)
}
