package com.valtavo.lib.feature.paywall

/** Which offer screen a paywall fragment shows: the trial screen, the full offers or the winback offers. */
enum class PaywallMode {
    TRIAL,
    FULL,
    WINBACK
}
