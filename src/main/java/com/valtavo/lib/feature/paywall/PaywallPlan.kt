package com.valtavo.lib.feature.paywall

/** A plan the user can buy or switch to; PaywallCatalog.idFor maps each to its product id. */
enum class PaywallPlan {
    YEAR,
    HALF_YEAR,
    TRIAL
}
