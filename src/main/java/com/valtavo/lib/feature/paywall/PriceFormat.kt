/*
 * Formats store prices: a price spread over a number of months, with two decimals in the price's
 * currency, and the saving of a plan against the monthly price.
 */
package com.valtavo.lib.feature.paywall

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.floor

object PriceFormat {
    /**
     * The price divided by [months], with two decimals. Example: 34_990_000 micros in USD over 12
     * months gives "$2.92" in an English locale. An unknown currency code gives the bare number.
     */
    @JvmStatic
    fun formatPerMonth(price: PlanPrice, months: Int): String {
        val amount = price.micros / 1_000_000.0 / maxOf(1, months)
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        return try {
            format.currency = Currency.getInstance(price.currencyCode)
            format.minimumFractionDigits = 2
            format.maximumFractionDigits = 2
            format.format(amount)
        } catch (e: IllegalArgumentException) {
            String.format(Locale.getDefault(), "%.2f", amount)
        }
    }

    /**
     * Percent saved per month by [plan] (billed every [months]) against [month]. Example: month
     * 4_990_000 and year 34_990_000 over 12 give 41. Null when there is no saving.
     */
    @JvmStatic
    fun savingsPercent(month: PlanPrice, plan: PlanPrice, months: Int): Int? {
        if (month.micros <= 0L || months <= 0) return null
        val pct = floor((1.0 - plan.micros.toDouble() / months / month.micros) * 100.0).toInt()
        return pct.takeIf { it in 1..99 }
    }
}
