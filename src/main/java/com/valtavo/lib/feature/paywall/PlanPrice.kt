package com.valtavo.lib.feature.paywall

/** One pricing phase as the store formats it, with its currency and its amount in micros. */
data class PlanPrice(val formatted: String, val currencyCode: String, val micros: Long)
