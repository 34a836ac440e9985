package com.valtavo.lib.feature.paywall

/** An offer's first-phase price paired with its regular price. */
data class OfferPrice(val first: PlanPrice, val regular: PlanPrice)
