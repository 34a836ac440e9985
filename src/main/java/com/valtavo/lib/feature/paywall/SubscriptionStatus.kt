package com.valtavo.lib.feature.paywall

/**
 * The store's view of the user's subscription: its kind and, for an owned purchase, the product,
 * token, purchase time and the trial days accepted with it.
 */
data class SubscriptionStatus(
    val kind: SubscriptionKind,
    val productId: String? = null,
    val purchaseToken: String? = null,
    val purchaseTime: Long? = null,
    val trialDays: Int? = null
)
