package com.valtavo.lib.feature.paywall

/** The subscription states BillingClientHelper.updateSubscriptionStatus reports. */
enum class SubscriptionKind {
    UNKNOWN,
    PENDING,
    ON_HOLD,
    ACTIVE,
    CANCELLED_ACTIVE,
    NEW,
    LAPSED
}
