/*
 * The prices the paywall screens show, as PaywallBillingHelper.buildPrices fills them from the
 * store, or the default prices shown until the store answers (isFallback).
 */
package com.valtavo.lib.feature.paywall

import android.content.Context

data class PaywallPrices(
    /** The yearly product's price as the store formats it. */
    val yearPerMonth: String,
    /** The monthly reference price (trial product, else month product). */
    val monthPerMonth: String,
    /** The yearly price spread over 12 months. */
    val yearYearPrice: String,
    val yearSavingsPercent: Int?,
    /** The half-year product's price as the store formats it. */
    val halfYearPerMonth: String?,
    /** The half-year price spread over 6 months. */
    val halfYearYearPrice: String?,
    val halfYearSavingsPercent: Int?,
    val yearWinbackPrice: String?,
    val yearWinbackFull: String?,
    val monthWinbackPrice: String?,
    val winbackDiscountPercent: Int?,
    val halfYearWinbackPrice: String?,
    val halfYearWinbackFull: String?,
    val yearTrialDays: Int?,
    val monthTrialDays: Int?,
    /** What a year of the yearly plan saves against twelve months. */
    val saveAmountPerYear: String?,
    val isFallback: Boolean = false
) {
    companion object {
        /**
         * The prices shown before the store answers: the same figures as FallbackPrices (month
         * $4.99, half-year $22.99, year $34.99), without winback offers or trial days.
         */
        @JvmStatic
        fun defaultPrices(): PaywallPrices {
            val month = PlanPrice("$4.99", "USD", 4_990_000L)
            val halfYear = PlanPrice("$22.99", "USD", 22_990_000L)
            val year = PlanPrice("$34.99", "USD", 34_990_000L)
            return PaywallPrices(
                yearPerMonth = year.formatted,
                monthPerMonth = month.formatted,
                yearYearPrice = PriceFormat.formatPerMonth(year, 12),
                yearSavingsPercent = PriceFormat.savingsPercent(month, year, 12),
                halfYearPerMonth = halfYear.formatted,
                halfYearYearPrice = PriceFormat.formatPerMonth(halfYear, 6),
                halfYearSavingsPercent = PriceFormat.savingsPercent(month, halfYear, 6),
                yearWinbackPrice = null,
                yearWinbackFull = null,
                monthWinbackPrice = null,
                winbackDiscountPercent = null,
                halfYearWinbackPrice = null,
                halfYearWinbackFull = null,
                yearTrialDays = null,
                monthTrialDays = null,
                saveAmountPerYear = PriceFormat.formatPerMonth(PlanPrice("", "USD", month.micros * 12 - year.micros), 1),
                isFallback = true
            )
        }

        /** Adds the trial lengths remembered from the last store answer (prefs paywall_trials). */
        @JvmStatic
        fun applyTrialDays(context: Context, prices: PaywallPrices): PaywallPrices {
            val prefs = context.getSharedPreferences("paywall_trials", Context.MODE_PRIVATE)
            return prices.copy(
                yearTrialDays = prefs.getInt("year", 0).takeIf { it > 0 } ?: prices.yearTrialDays,
                monthTrialDays = prefs.getInt("month", 0).takeIf { it > 0 } ?: prices.monthTrialDays
            )
        }
    }
}
