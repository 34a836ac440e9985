/*
 * Holds the four store product ids of the paywall plans, read from string resources, and maps a
 * plan choice to its id.
 */
package com.valtavo.lib.feature.paywall

import androidx.fragment.app.FragmentActivity
import com.valtavo.lib.R

data class PaywallCatalog(
    val trialId: String,
    val monthId: String,
    val halfYearId: String,
    val yearId: String
) {
    /**
     * The order is trial, month, half-year, year.
     */
    val planIds: List<String> = listOf(trialId, monthId, halfYearId, yearId)

    /**
     * Month has no PaywallPlan entry, so monthId is reached only directly or through planIds.
     */
    fun idFor(plan: PaywallPlan): String = when (plan) {
        PaywallPlan.YEAR -> yearId
        PaywallPlan.HALF_YEAR -> halfYearId
        PaywallPlan.TRIAL -> trialId
    }

    companion object {
        fun fromResources(activity: FragmentActivity) = PaywallCatalog(
            trialId = activity.getString(R.string.skuProTrial),
            monthId = activity.getString(R.string.skuProMonth),
            halfYearId = activity.getString(R.string.skuProHalfYearly),
            yearId = activity.getString(R.string.skuProYearly)
        )
    }
}
