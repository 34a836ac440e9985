package com.valtavo.lib.feature.paywall

/** The screen PaywallActivity routes to from the subscription status. */
enum class PaywallTarget {
    TRIAL,
    MANAGE,
    FULL,
    WINBACK
}
