/*
 * Drives the paywall's billing. It shows default prices first, attaches two callbacks to the
 * BillingClientHelper instance, and replaces the prices with figures built from store product
 * details when they arrive. A purchase request is stored in pendingId and launched only once real
 * prices and product details exist; until then it waits, or it triggers a reconnect. A 12 s timer
 * reconnects when no usable details arrive, and a 1.2 s timer reports failure while purchasing is
 * still set. The destroyed flag stops every callback after destroy.
 */
package com.valtavo.lib.feature.paywall

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingFlowParams
import com.services.BillingClientHelper
import com.valtavo.lib.App
import com.valtavo.lib.data.repo.Repository
import kotlin.math.floor

class PaywallBillingHelper(
    private val activity: FragmentActivity,
    private val repository: Repository,
    private val catalog: PaywallCatalog,
    @JvmField val listener: Listener
) {
    /**
     * Calls made through runOnMain reach it on the main thread, while loadAndConnect and the 1.2 s
     * timers call it directly.
     */
    interface Listener {
        fun onPricesLoaded(prices: PaywallPrices)
        fun setLoading(loading: Boolean)
        fun onPurchaseCompleted()
        fun onPurchasePending()
        fun onPurchaseFailed()
        fun onDismiss()
    }

    /**
     * Null before loadAndConnect and after destroy, and replaced by connectBilling; while set, it
     * carries detailsCallback and proCallback.
     */
    private var helper: BillingClientHelper? = null
    private var prices: PaywallPrices? = null
    /**
     * Holds the product that waits for billing to be ready. It is cleared when the flow is
     * launched, in handleUnavailable, in destroy, or when the subscription status already reads 1.
     */
    private var pendingId: String? = null
    private var pendingWithTrial: Boolean? = null
    /**
     * Stays true from a launch until the 1.2 s timer, connectBilling or destroy clears it, and it
     * blocks any second launch.
     */
    private var purchasing = false
    /**
     * Set when details could not build prices, or when a pro error came before real prices
     * existed. It lets timeoutTask, startPurchase and handleUnavailable reconnect.
     */
    private var pricesUnavailable = false

    /**
     * Volatile because callbacks may run off the main thread, as runOnMain allows.
     */
    @Volatile private var destroyed = false

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Builds prices from the helper when the store answers. On success it publishes them, stores
     * the trial lengths and retries the pending purchase. On failure it marks prices as
     * unavailable so the next request reconnects.
     */
    private val detailsCallback = object : BillingClientHelper.SkuDetailsListener {
        override fun onSkuDetails(sku: LinkedHashMap<String, String>?, sub: LinkedHashMap<String, Long>?) {
            if (destroyed) return
            sku?.get(catalog.trialId)?.let { App.planPrice = it }
            val result = buildPrices()
            // This runs in both branches, so the 12 s timer never reconnects after an answer, even
            // a failed one.
            handler.removeCallbacks(timeoutTask)
            if (result != null) {
                prices = result
                // Remember the trial lengths so the fallback prices can show them next time
                activity.getSharedPreferences("paywall_trials", Context.MODE_PRIVATE).edit()
                    .putInt("year", result.yearTrialDays ?: 0)
                    .putInt("month", result.monthTrialDays ?: 0)
                    .apply()
                pricesUnavailable = false
                runOnMain { listener.onPricesLoaded(result) }
                tryPendingPurchase()
            } else {
                pricesUnavailable = true
                runOnMain { listener.setLoading(false) }
            }
        }
    }

    /**
     * On an active subscription while getSubscriptionStatus is 0, it sets status 1 and reports
     * completion. An error that arrives before real prices exist ends loading the same way a
     * failed details answer does.
     */
    private val proCallback = object : BillingClientHelper.ProListener {
        override fun onProChanged(active: Boolean, info: Triple<String, String, String>?, error: Throwable?) {
            if (destroyed) return
            if (info != null) App.proInfo = info
            if (active && repository.getSubscriptionStatus() == 0) {
                repository.setSubscriptionStatus(1)
                runOnMain { listener.onPurchaseCompleted() }
                return
            }
            if (error != null && !isBillingReady()) {
                pricesUnavailable = true
                handler.removeCallbacks(timeoutTask)
                runOnMain { listener.setLoading(false) }
            }
        }
    }

    /**
     * After 12 s with no usable answer, it reconnects, but only if the client is missing or prices
     * were marked as unavailable.
     */
    private val timeoutTask = Runnable {
        if (helper == null || pricesUnavailable) connectBilling()
    }

    /**
     * True only when prices is non-null and its isFallback is false.
     */
    private fun isBillingReady(): Boolean = prices?.isFallback == false

    /**
     * Runs the block inline on the main thread and posts it otherwise, and it checks destroyed
     * again when the post executes.
     */
    private fun runOnMain(block: () -> Unit) {
        if (destroyed) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post { if (!destroyed) block() }
        }
    }

    /**
     * Publishes default prices only when none exist yet, attaches the callbacks on the first call,
     * and then either retries the pending purchase or arms the 12 s timer.
     */
    fun loadAndConnect() {
        if (destroyed) return
        if (prices == null) {
            prices = PaywallPrices.applyTrialDays(activity, PaywallPrices.defaultPrices()).also {
                listener.onPricesLoaded(it)
            }
        }
        listener.setLoading(false)

        if (helper == null) {
            helper = BillingClientHelper.getInstance(activity).also {
                it.addSkuDetailsListener(detailsCallback)
                it.addProListener(proCallback)
            }
        }

        if (isBillingReady()) {
            tryPendingPurchase()
        } else {
            // The timer is removed before it is posted, so repeated calls keep a single timer
            // armed.
            handler.removeCallbacks(timeoutTask)
            handler.postDelayed(timeoutTask, 12_000L)
        }
    }

    /**
     * Returns null when the helper, the year price, or both the trial and month prices are
     * missing. The half-year plan and the win-back offers are optional.
     */
    private fun buildPrices(): PaywallPrices? {
        val h = helper ?: return null
        val yearId = catalog.yearId
        val monthId = catalog.monthId
        val halfYearId = catalog.halfYearId
        val trialId = catalog.trialId

        val yearPrice = h.getPlanPrice(yearId) ?: return null
        // The monthly reference price prefers the trial product and falls back to the month
        // product.
        val monthPrice = h.getPlanPrice(trialId) ?: h.getPlanPrice(monthId) ?: return null
        val halfYearPrice = h.getPlanPrice(halfYearId)

        val yearWinback = h.getWinbackPrice(yearId)
        val monthWinback = h.getWinbackPrice(trialId)
        val halfYearWinback = h.getWinbackPrice(halfYearId)
        // The discount percentage uses the year win-back offer, or else the trial one; the
        // half-year offer is never considered.
        val winbackAny = yearWinback ?: monthWinback

        // Discount of the win-back offer against the regular price, only kept when it is 1..99 %
        val winbackDiscountPct = winbackAny?.let { wb ->
            if (wb.regular.micros <= 0L) return@let null
            // Example: first 1_990_000 micros against regular 3_990_000 gives (1 − 0.49875) × 100
            // = 50.125, which floors to 50.
            val pct = floor((1.0 - wb.first.micros.toDouble() / wb.regular.micros) * 100.0).toInt()
            pct.takeIf { it in 1..99 }
        }

        // Example: month 4_990_000 micros × 12 = 59_880_000 minus year 39_990_000 gives
        // 19_890_000, which is formatted with divisor 1; a result of zero or below gives null.
        val saveYear = (monthPrice.micros * 12 - yearPrice.micros).takeIf { it > 0L }?.let {
            PriceFormat.formatPerMonth(PlanPrice("", yearPrice.currencyCode, it), 1)
        }

        return PaywallPrices(
            yearPerMonth = yearPrice.formatted,
            monthPerMonth = monthPrice.formatted,
            yearYearPrice = PriceFormat.formatPerMonth(yearPrice, 12),
            yearSavingsPercent = PriceFormat.savingsPercent(monthPrice, yearPrice, 12),
            halfYearPerMonth = halfYearPrice?.formatted,
            halfYearYearPrice = halfYearPrice?.let { PriceFormat.formatPerMonth(it, 6) },
            halfYearSavingsPercent = halfYearPrice?.let { PriceFormat.savingsPercent(monthPrice, it, 6) },
            yearWinbackPrice = yearWinback?.first?.formatted,
            yearWinbackFull = yearWinback?.first?.let { PriceFormat.formatPerMonth(it, 12) },
            monthWinbackPrice = monthWinback?.first?.formatted,
            winbackDiscountPercent = winbackDiscountPct,
            halfYearWinbackPrice = halfYearWinback?.first?.formatted,
            halfYearWinbackFull = halfYearWinback?.first?.let { PriceFormat.formatPerMonth(it, 6) },
            yearTrialDays = h.getTrialDays(yearId),
            monthTrialDays = h.getTrialDays(trialId),
            saveAmountPerYear = saveYear
        )
    }

    /**
     * Launches only if the instance is not destroyed, no launch is in progress, a client and a
     * pendingId exist, skuProducts is loaded and real prices exist.
     */
    private fun tryPendingPurchase() {
        if (destroyed || purchasing) return
        val h = helper ?: return
        val id = pendingId ?: return
        if (h.skuProducts == null || !isBillingReady()) return
        // pendingId is cleared before the launch, so a later details callback cannot start the
        // same product twice.
        pendingId = null
        purchasing = true
        h.startPurchase(id, activity, pendingWithTrial)
        runOnMain(PaywallBillingAction(this, 8))
        handler.postDelayed({
            if (purchasing) {
                purchasing = false
                if (!destroyed) listener.onPurchaseFailed()
            }
        }, 1_200L)
    }

    /**
     * With subscription status 1, it reports completion at once. With billing ready, it launches now.
     * Otherwise it fails when allowConnect is false, or it keeps the request and reconnects if
     * needed.
     */
    fun startPurchase(productId: String, withTrial: Boolean, allowConnect: Boolean) {
        if (destroyed) return
        if (repository.getSubscriptionStatus() == 1) {
            pendingId = null
            runOnMain { listener.onPurchaseCompleted() }
            return
        }
        val h = helper
        when {
            h != null && h.skuProducts != null && isBillingReady() -> {
                pendingId = productId
                pendingWithTrial = withTrial
                tryPendingPurchase()
            }
            !allowConnect -> handleUnavailable()
            else -> {
                pendingId = productId
                pendingWithTrial = withTrial
                if (helper == null || pricesUnavailable) connectBilling()
            }
        }
    }

    /**
     * Replaces the subscription of oldToken with the plan's product. With deferred the change uses
     * DEFERRED, otherwise CHARGE_FULL_PRICE.
     */
    fun launchUpgrade(plan: PaywallPlan, oldToken: String, deferred: Boolean) {
        if (destroyed) return
        val h = helper
        if (h == null || h.skuProducts == null || !isBillingReady() || purchasing) {
            handleUnavailable(); return
        }
        val productId = catalog.idFor(plan)
        val act = activity
        var launched = false
        val details = h.getProductDetails(productId)
        if (details != null) {
            h.pendingTrial = null
            // Without a base offer, or if building or launching throws, launched stays false and
            // failure is reported.
            BillingClientHelper.findBaseOffer(details)?.let { offer ->
                try {
                    val pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details).setOfferToken(offer.offerToken).build()
                    val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldToken)
                        .setSubscriptionReplacementMode(
                            if (deferred) BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
                            else BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
                        )
                        .build()
                    h.billingClient.launchBillingFlow(act, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(pdp))
                        .setSubscriptionUpdateParams(updateParams).build())
                    launched = true
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        if (launched) {
            purchasing = true
            handler.postDelayed({
                if (purchasing) {
                    purchasing = false
                    if (!destroyed) listener.onPurchaseFailed()
                }
            }, 1_200L)
        } else {
            runOnMain { listener.onPurchaseFailed() }
        }
    }

    /**
     * Drops the pending request and reports failure, then reconnects only when the client is
     * missing or prices were unavailable.
     */
    private fun handleUnavailable() {
        pendingId = null
        runOnMain { listener.onPurchaseFailed() }
        if (helper == null || pricesUnavailable) connectBilling()
    }

    /**
     * Removes both callbacks and every queued task, including the timers, before it drops the
     * client and the prices.
     */
    fun destroy() {
        destroyed = true
        pendingId = null
        pendingWithTrial = null
        purchasing = false
        handler.removeCallbacksAndMessages(null)
        helper?.skuDetailsListeners?.remove(detailsCallback)
        helper?.removeProListener(proCallback)
        helper = null
        prices = null
    }

    /**
     * Resets purchasing and pricesUnavailable, detaches from the current client, takes a client
     * again from getInstance and reattaches, and then proceeds as loadAndConnect does.
     */
    private fun connectBilling() {
        purchasing = false
        pricesUnavailable = false
        helper?.skuDetailsListeners?.remove(detailsCallback)
        helper?.removeProListener(proCallback)
        helper = null

        helper = BillingClientHelper.getInstance(activity).also { h ->
            h.addSkuDetailsListener(detailsCallback)
            h.addProListener(proCallback)
        }
        if (isBillingReady()) {
            tryPendingPurchase()
        } else {
            handler.removeCallbacks(timeoutTask)
            handler.postDelayed(timeoutTask, 12_000L)
        }
    }
}
