/*
 * Maps the localized plan names from string resources to hard-coded prices, as display text in one
 * map and as micros in the other. Both methods build their keys the same way, so the two maps line
 * up entry for entry.
 */
package com.valtavo.lib.feature.paywall

import android.content.Context
import com.valtavo.lib.R

/** Hard-coded fallback prices, as formatted text and in micros. */
object FallbackPrices {
    const val ZERO = 0

    @JvmStatic
    fun getFormattedPrices(context: Context): Map<String, String> {
        val season = context.getString(R.string.paywall_season_pass)
        val lifetime = context.getString(R.string.paywall_lifetime_access)
        val winback = context.getString(R.string.legal_winback_deal)
        val old = context.getString(R.string.paywall_plan_old)
        // Keys are resolved strings, so lookups must use text from the same locale. If two
        // resources resolve to equal text, mapOf keeps the later entry.
        return mapOf(
            season to "$4.99",
            lifetime to "$4.99",
            winback to "$22.99",
            old to "$34.99"
        )
    }

    @JvmStatic
    fun getPriceMicros(context: Context): Map<String, Long> {
        val season = context.getString(R.string.paywall_season_pass)
        val lifetime = context.getString(R.string.paywall_lifetime_access)
        val winback = context.getString(R.string.legal_winback_deal)
        val old = context.getString(R.string.paywall_plan_old)
        // Micros are the price times 1,000,000. For example, $22.99 becomes 22_990_000.
        return mapOf(
            season to 4_990_000L, lifetime to 4_990_000L,
            winback to 22_990_000L, old to 34_990_000L
        )
    }
}
