/*
 * Manages a Play Billing subscription session: building the helper posts a 20-second timeout and
 * opens the billing connection, and a successful setup queries product details and owned
 * subscriptions in parallel. Product details become formatted and micro prices, padded by
 * FallbackPrices in storePrices and handed to price listeners. Purchase results go through
 * handlePurchases, which acknowledges new purchases and reports a pro flag to pro listeners.
 * updateSubscriptionStatus derives a SubscriptionStatus for status listeners, and it is held back
 * until both the purchase query and the product query have answered. Purchases start in
 * startPurchase, and their result comes back in onPurchasesUpdated, which also records an accepted
 * trial in SharedPreferences.
 */
package com.services

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UnfetchedProduct
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.feature.paywall.FallbackPrices
import com.valtavo.lib.feature.paywall.OfferPrice
import com.valtavo.lib.feature.paywall.PlanPrice
import com.valtavo.lib.feature.paywall.SubscriptionKind
import com.valtavo.lib.feature.paywall.SubscriptionStatus

import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

// Billing 8.0.0 (the version served) has neither Purchase.isSuspended nor
// QueryPurchasesParams.includeSuspendedSubscriptions: its purchase queries leave suspended
// (on-hold) subscriptions out, so no purchase they return is suspended.
private val Purchase.isSuspended: Boolean
    get() = false

@SuppressLint("StaticFieldLeak")
class BillingClientHelper(
    context: Context,
    private val skuDetailsListener: SkuDetailsListener?,
    private val proListener: ProListener?,
    private val skuIds: List<String>
) : ProductDetailsResponseListener, PurchasesUpdatedListener {

    // Helper that attempts to launch the purchase flow for a discovered ProductDetails object.
    fun launchPurchaseFlow(details: ProductDetails, activity: FragmentActivity, hasTrialAccepted: Boolean?) {
        // The base plan offer is the fallback whenever no trial is requested or the product has no
        // offer tagged "trial".
        val revertOffer = details.findBaseOffer()

        // Only an explicit true selects the trial offer, so a null hasTrialAccepted behaves like
        // false.
        val offer = if(hasTrialAccepted == true && details.findOfferByTag("trial") != null) {
            details.findOfferByTag("trial")
        } else {
            revertOffer
        }

        val offerToken = offer?.offerToken
        // Without an offer token no billing flow can be built, so nothing is launched.
        if (offerToken.isNullOrBlank()) {
            handler.post { }
            return
        }

        // Remembers what the flow is for, so onPurchasesUpdated can save it. A trial offer whose
        // length getTrialDays cannot work out leaves pendingTrial null, and any other offer is
        // recorded with 0 days, for example "sku" to 0.
        pendingTrial = if (offer?.offerTags?.contains("trial") == true) {
            getTrialDays(details.productId)?.let { details.productId to it }
        } else {
            details.productId to 0
        }

        val paramsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build(),
        )

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(paramsList)
            .build()

        // The outcome arrives asynchronously in onPurchasesUpdated, not as a return value.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    interface ProListener {
        fun onProChanged(isPro: Boolean, details: Triple<String, String, String>?, err: Throwable?)
    }

    interface SkuDetailsListener {
        fun onSkuDetails(prices: LinkedHashMap<String, String>?, microPrices: LinkedHashMap<String, Long>?)
    }

    /**
     * Only the application context is kept, because the helper outlives any activity that creates
     * it.
     */
    private val appContext = context.applicationContext

    @SuppressLint("SuspiciousIndentation", "StaticFieldLeak")
    companion object {

        /**
         * The preferences file and keys hold the purchase token and trial days of the last
         * purchase made through a trial offer. onPurchasesUpdated writes them and
         * updateSubscriptionStatus reads them back.
         */
        private const val KEY_PREF_NAME = "billing_start"
        private const val KEY_ACCEPTED_TOKEN = "token"
        private const val KEY_ACCEPTED_DAYS = "trial_days"

        /**
         * Volatile makes the unlocked first read in getInstance see a fully built helper.
         */
        @Volatile
        private var instance: BillingClientHelper? = null

        /**
         * Double-checked locking keeps this to one helper per process. It is built without
         * constructor listeners, so callers must register through addProListener,
         * addSkuDetailsListener or statusListeners.
         */
        @JvmStatic
        fun getInstance(context: Context): BillingClientHelper {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }

                val ctx = context.applicationContext
                // These ids are both the products queried after setup and the filter for which
                // purchases count as this app's own in updateSubscriptionStatus.
                val skuIds = listOf(
                    ctx.getString(R.string.sku_plus),
                    ctx.getString(R.string.sku_paywall3),
                    ctx.getString(R.string.sku_paywall2),
                    ctx.getString(R.string.sku_iap2_39_5_7d),
                )
                return BillingClientHelper(ctx, null, null, skuIds).also {
                    instance = it
                    App.configVersion
                }
            }
        }

        /**
         * Exposed under this JVM name so Java callers can reach the private extension below.
         */
        @JvmStatic
        @JvmName("baseOfferOf")
        fun findBaseOffer(details: ProductDetails): ProductDetails.SubscriptionOfferDetails? = details.findBaseOffer()

        private fun ProductDetails.findBaseOffer(): ProductDetails.SubscriptionOfferDetails? {
            // A base plan offer is the one with no offerId, and the first such offer wins. A
            // product with no subscription offers yields null.
            return this.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
        }

        /**
         * Returns the first offer carrying the tag, in the order the product lists them.
         */
        private fun ProductDetails.findOfferByTag(tag: String): ProductDetails.SubscriptionOfferDetails? =
            subscriptionOfferDetails?.firstOrNull { offer ->
                offer.offerTags.contains(tag)
            }

        /**
         * The first phase of the base plan offer gives the plan's headline price.
         */
        private fun ProductDetails.getFirstPricingPhase(): ProductDetails.PricingPhase? =
            findBaseOffer()?.pricingPhases?.pricingPhaseList?.firstOrNull()

        // Last paid phase across all offers, used when the base plan has no phase.
        private fun ProductDetails.getFallbackPricingPhase(): ProductDetails.PricingPhase? {
            val offers = subscriptionOfferDetails ?: return null
            var best: ProductDetails.PricingPhase? = null

            // Every positive phase overwrites the previous one, so the last paid phase in
            // iteration order wins. With offers [free P7D, 4.99 P1M] and [9.99 P1M], the result is
            // the 9.99 phase.
            for (offer in offers) {
                for (phase in offer.pricingPhases.pricingPhaseList) {
                    if (phase.priceAmountMicros <= 0L) continue

                    best = phase
                }
            }
            return best
        }

        private fun ProductDetails.PricingPhase.toPlanPrice(): PlanPrice =
            PlanPrice(
                formattedPrice,
                priceCurrencyCode,
                priceAmountMicros
            )
    }

    /**
     * This helper is the purchase listener. Pending purchases are enabled for prepaid plans and
     * one-time products, and the client reconnects to the service on its own.
     */
    @JvmField
    val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams
                .newBuilder()
                .enablePrepaidPlans()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * This is set on the first pro result of any kind and lets late ProListeners get that result
     * replayed at once.
     */
    private var resultReceived: Boolean = false

    private var proActive: Boolean = false

    private var proDetails: Triple<String, String, String>? = null

    private var lastError: Throwable? = null

    /**
     * This stays null until the first successful purchase query. A later failed query keeps the
     * old list.
     */
    private var purchases: List<Purchase>? = null

    /**
     * True only when the latest purchase query succeeded. updateSubscriptionStatus reports UNKNOWN
     * when a stale list is paired with false.
     */
    private var purchasesLoaded: Boolean = false

    /**
     * This is set by launchPurchaseFlow and consumed by the next OK onPurchasesUpdated, as product
     * id to trial days.
     */
    @JvmField
    var pendingTrial: Pair<String, Int>? = null

    /**
     * A tri-state value: null means the product query has not answered yet, and no "no
     * entitlement" status is sent until then.
     */
    private var subsSupported: Boolean? = null

    /**
     * The last status sent. A new one is sent only if it is not equal to this.
     */
    @JvmField
    var lastStatus: SubscriptionStatus? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Loaded products keyed by productId. It is replaced on every product details response.
     */
    @JvmField
    var skuProducts: LinkedHashMap<String, ProductDetails>? = null
    private var prices: LinkedHashMap<String, String>? = null
    private var microPrices: LinkedHashMap<String, Long>? = null
    @JvmField
    val skuDetailsListeners = CopyOnWriteArrayList<SkuDetailsListener>()
    private val proListeners = CopyOnWriteArrayList<ProListener>()

    @JvmField
    val statusListeners = CopyOnWriteArrayList<StatusListener>()

    interface StatusListener {
        fun onStatusChanged(status: SubscriptionStatus)
    }

    /**
     * If no setup or disconnect callback cancels it within 20 s, listeners get not-pro with a
     * timeout error. It needs the handler, which is declared earlier and so is already
     * initialized.
     */
    private val timeoutRunnable: Runnable? = Runnable {
        updateProState(false, null, IllegalStateException("Timeout"))
    }.also { handler.postDelayed(it, 20_000L) }

    /**
     * Replays the last known pro result so a listener added after the answer still gets it.
     */
    fun addProListener(listener: ProListener) {
        proListeners.add(listener)
        if (resultReceived) {
            listener.onProChanged(proActive, proDetails, lastError)
        }
    }

    fun removeProListener(listener: ProListener) {
        proListeners.remove(listener)
    }

    fun getProductDetails(skuId: String): ProductDetails? = skuProducts?.get(skuId)

    fun getPlanPrice(skuId: String): PlanPrice? =
        getProductDetails(skuId)
            ?.getFirstPricingPhase()
            ?.toPlanPrice()

    /**
     * Trial length comes from the first free phase of the trial offer, parsed from its ISO 8601
     * billing period. For example, P1W with 1 cycle gives 7, and P3D with 2 cycles gives 6. Months
     * count as 30 days, and years or any other unit count as 365.
     */
    fun getTrialDays(skuId: String): Int? {
        val details = getProductDetails(skuId)
            ?: return null

        val phase = details.findOfferByTag("trial")
            ?.pricingPhases
            ?.pricingPhaseList
            ?.firstOrNull { it.priceAmountMicros == 0L }
            ?: return null

        // find takes the first number-unit pair only, so a compound period such as P1Y2M is read
        // as 1 year.
        val days = (Regex("P(\\d+)([DWMY])")
            .find(phase.billingPeriod)
            ?: return null)
            .let { m ->
                val value = m.groupValues[1].toInt()
                val unit = m.groupValues[2]
                val factor = when (unit) {
                    "D" -> 1
                    "W" -> 7
                    "M" -> 30
                    else -> 365
                }
                value * factor
            }

        // maxOf counts a phase with 0 cycles once instead of giving zero days.
        return days * maxOf(1, phase.billingCycleCount)
    }

    fun getWinbackPrice(skuId: String): OfferPrice? {
        val winback = getProductDetails(skuId)
            ?.findOfferByTag("winback") ?: return null
        val phases = winback.pricingPhases
            ?.pricingPhaseList ?: return null
        // A winback offer needs an intro phase and a later phase. The first phase is the offer
        // price and the last is the price it renews at.
        if (phases.size < 2) return null
        return OfferPrice(
            phases.first().toPlanPrice(),
            phases.last().toPlanPrice()
        )
    }

    /**
     * The passed maps are changed in place. Any fallback key whose price is missing or blank, or
     * whose micros are missing or not positive, takes the fallback value, and keys found only in
     * the fallbacks are added. So a product reported with "" and 0L ends up priced whenever a
     * fallback exists for its id.
     */
    fun storePrices(prices: LinkedHashMap<String, String>, microPrices: LinkedHashMap<String, Long>) {
        val ctx = appContext

        val fallbackPrices = FallbackPrices.getFormattedPrices(ctx)
        for ((key, fallback) in fallbackPrices.entries) {
            val currentStr = prices[key]
            if (currentStr.isNullOrBlank()) {
                prices[key] = fallback
            }
        }

        val fallbackMicros = FallbackPrices.getPriceMicros(ctx)
        for ((key, fallback) in fallbackMicros.entries) {
            val currentMicros = microPrices[key] ?: 0L
            if (currentMicros <= 0L) {
                microPrices[key] = fallback
            }
        }

        // Kept so addSkuDetailsListener can replay them. Both are always assigned together here.
        this.prices = prices
        this.microPrices = microPrices

        // Leaves an empty map after a failed query so lookups find nothing instead of meeting
        // null.
        if (skuProducts == null) {
            skuProducts = LinkedHashMap()
        }

        HashMap(prices)
        App.configVersion
        HashMap(microPrices)

        // Notify the constructor listener and the registered listeners
        skuDetailsListener?.onSkuDetails(prices, microPrices)
        for (listener in skuDetailsListeners) {
            listener.onSkuDetails(prices, microPrices)
        }
    }

    /**
     * Replays stored prices to a new listener. Since storePrices sets prices and microPrices
     * together, micro is present whenever prices is.
     */
    fun addSkuDetailsListener(listener: SkuDetailsListener) {
        skuDetailsListeners.add(listener)

        prices?.let { pm ->
            microPrices.let { micro ->
                listener.onSkuDetails(pm, micro ?: throw UninitializedPropertyAccessException("skuDetailsMicros"))
            }
        }
    }

    /**
     * Re-queries owned subscriptions only once the client is connected. Before that, setup
     * triggers the query itself.
     */
    fun refreshIfReady() {
        if (billingClient.isReady) queryActivePurchases()
    }

    /**
     * Works only after product details have loaded, because the ProductDetails object comes from
     * skuProducts. Exceptions from launching are printed, not rethrown.
     */
    fun startPurchase(sku: String, activity: FragmentActivity, hasTrialAccepted: Boolean?) {
        val details = skuProducts?.get(sku)

        if (details == null) {
            handler.post { }
            return
        }

        try {
            launchPurchaseFlow(details, activity, hasTrialAccepted)
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post { }
        }
    }

    /**
     * Nothing is sent until a purchase list exists. The candidates run from an auto-renewing
     * purchased sub, to any purchased sub that is not suspended, to any purchased sub, to a
     * pending one. For example, [PENDING A, PURCHASED B not renewing] picks B and gives
     * CANCELLED_ACTIVE.
     */
    fun updateSubscriptionStatus() {
        val allPurchases = purchases ?: return

        val status: SubscriptionStatus? = when {
            // This case arises when an earlier query succeeded and the latest one failed, so the
            // kept list may be out of date.
            !purchasesLoaded -> SubscriptionStatus(SubscriptionKind.UNKNOWN)
            else -> {
                // Purchases containing none of the configured ids are ignored completely.
                val own = allPurchases.filter { it.products.any { id -> id in skuIds } }
                // A suspended sub (on hold) has isSuspended=true; an expired/no-sub is simply absent.
                val latest = own.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isSuspended }.find { it.isAutoRenewing }
                    ?: own.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isSuspended }
                    ?: own.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    ?: own.firstOrNull { it.purchaseState == Purchase.PurchaseState.PENDING }

                if (latest != null) {
                    val kind = when {
                        latest.purchaseState == Purchase.PurchaseState.PENDING -> SubscriptionKind.PENDING
                        latest.isSuspended -> SubscriptionKind.ON_HOLD
                        latest.isAutoRenewing -> SubscriptionKind.ACTIVE
                        else -> SubscriptionKind.CANCELLED_ACTIVE
                    }
                    val accepted = appContext.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE)
                    // Trial days are attached only to the exact purchase made through the trial
                    // flow. A matching token with no stored days gives 0, and any other purchase
                    // gives null.
                    val trialDays = if (accepted.getString(KEY_ACCEPTED_TOKEN, null) == latest.purchaseToken)
                        accepted.getInt(KEY_ACCEPTED_DAYS, 0)
                    else
                        null
                    SubscriptionStatus(kind, latest.products.firstOrNull(), latest.purchaseToken, latest.purchaseTime, trialDays)
                } else {
                    // No entitlement: the state depends on subscription support and on an available trial offer
                    val v = subsSupported
                    when {
                        // A null status skips the send below, so the result waits until the
                        // product query sets subsSupported.
                        v == null -> null
                        v == false -> SubscriptionStatus(SubscriptionKind.UNKNOWN)
                        else -> {
                            // NEW means a trial offer still exists on either of the two checked
                            // products. Otherwise the user counts as LAPSED.
                            val hasTrial = (appContext.getString(R.string.sku_plus).let { getProductDetails(it) }?.findOfferByTag("trial") ?: appContext.getString(R.string.sku_iap2_39_5_7d).let { getProductDetails(it) }?.findOfferByTag("trial")) != null
                            SubscriptionStatus(if (hasTrial) SubscriptionKind.NEW else SubscriptionKind.LAPSED)
                        }
                    }
                }
            }
        }

        // Suppresses repeats, because both query callbacks and reconnects can re-run this with an
        // unchanged outcome.
        if (status != null && status != lastStatus) {
            lastStatus = status
            status.toString()
            statusListeners.forEach { it.onStatusChanged(status) }
        }
    }

    /**
     * Stores the result for replay, then notifies the constructor listener before the registered
     * ones. One purchase query can call this several times, once per purchased item and once per
     * acknowledgement.
     */
    fun updateProState(
        isPro: Boolean,
        details: Triple<String, String, String>? = null,
        err: Throwable? = null
    ) {
        resultReceived = true
        proActive = isPro
        proDetails = details
        lastError = err
        proListener?.onProChanged(isPro, details, err)
        proListeners.forEach { it.onProChanged(isPro, details, err) }
    }

    /**
     * Each query's own local flag marks success. A failed query keeps the previous purchases but
     * sets purchasesLoaded false, and the status is re-evaluated either way.
     */
    fun queryActivePurchases() {
        var supportsSubs = false

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { result, subscriptions ->

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                supportsSubs = true
                purchases = subscriptions.orEmpty()
                handlePurchases(subscriptions)
            } else {
                result.debugMessage
                result.responseCode
                updateProState(false, null, Throwable("Error"))
            }

            purchasesLoaded = supportsSubs
            updateSubscriptionStatus()
        }
    }

    /**
     * Pro is reported only after Play confirms the acknowledgement. A failed acknowledgement
     * reports nothing.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener {
        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
            updateProState(true)
        }
    }

    /**
     * Purchased items already acknowledged report pro at once. Unacknowledged ones are
     * acknowledged first and report pro from acknowledgeListener, while pending items are left
     * alone.
     */
    fun handlePurchases(subscriptions: List<Purchase>?) {
        subscriptions?.forEach { purchase ->
            if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED ) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener)
                } else {
                    updateProState(true)
                }
            }
        }

        // A list with no purchased item (only pending ones) is an answer too: not pro.
        if (subscriptions.isNullOrEmpty() || subscriptions.none { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
            updateProState(false)
        }
    }

    /**
     * Only the OK branch clears pendingTrial. After a cancel it stays until the next
     * launchPurchaseFlow overwrites it.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                pendingTrial?.let { (sku, days) ->
                    pendingTrial = null
                    // The trial record is written only if the returned purchases include the
                    // product the flow was launched for.
                    purchases?.firstOrNull { it.products.contains(sku) }?.let { p ->
                        appContext
                            .getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putString(KEY_ACCEPTED_TOKEN, p.purchaseToken)
                            .putInt(KEY_ACCEPTED_DAYS, days)
                            .apply()
                    }
                }

                handlePurchases(purchases)

                // Pro is reported here straight away as well as through handlePurchases, and the
                // re-query then refreshes the cached list and the status.
                if (!purchases.isNullOrEmpty() && purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                    updateProState(true)
                    Toast.makeText(App.instance, "Purchase success!", Toast.LENGTH_SHORT).show()
                }

                queryActivePurchases()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                handlePurchases(purchases)
                Toast.makeText(App.instance, "Already owned", Toast.LENGTH_SHORT).show()
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(App.instance, "Purchase canceled!", Toast.LENGTH_SHORT).show()
            }

            else -> {
                val message = result.debugMessage
                Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A failed query still pushes empty maps through storePrices, so listeners get fallback
     * prices. subsSupported is set false on the main thread so status can still be decided.
     */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            billingResult.debugMessage
            billingResult.responseCode
            storePrices(LinkedHashMap(), LinkedHashMap())
            handler.post {
                subsSupported = false
                updateSubscriptionStatus()
            }
            return
        }

        val products: List<ProductDetails> = productDetailsResult.productDetailsList.orEmpty()
        val unfetched: List<UnfetchedProduct> =
            productDetailsResult.unfetchedProductList.orEmpty()

        skuProducts = LinkedHashMap()
        val prices = LinkedHashMap<String, String>()
        val microPrices = LinkedHashMap<String, Long>()

        // Each step is guarded separately, so one bad product cannot stop the others from being
        // stored. A product with neither a base phase nor a paid phase gets "" and 0L, which
        // storePrices may replace.
        products.forEach { pd ->
            runCatching { skuProducts!![pd.productId] = pd }.getOrElse { it.printStackTrace() }

            runCatching {
                val basePhase = pd.getFirstPricingPhase()
                val fallbackPhase = if (basePhase == null) pd.getFallbackPricingPhase() else null
                prices[pd.productId] = basePhase?.formattedPrice
                    ?: fallbackPhase?.formattedPrice
                    ?: ""
            }.getOrElse { it.printStackTrace() }

            runCatching {
                val basePhase2 = pd.getFirstPricingPhase()
                val fallbackPhase2 = if (basePhase2 == null) pd.getFallbackPricingPhase() else null
                microPrices[pd.productId] = basePhase2?.priceAmountMicros
                    ?: fallbackPhase2?.priceAmountMicros
                    ?: 0L
            }.getOrElse { it.printStackTrace() }
        }

        if (unfetched.isNotEmpty()) {
            unfetched.joinToString { it.toString() }
        }

        products.forEach { pd ->
            pd.subscriptionOfferDetails?.forEach { offer ->
                offer.pricingPhases.pricingPhaseList.joinToString { ph ->
                    "price=${ph.formattedPrice}, " +
                            "amountMicros=${ph.priceAmountMicros}, " +
                            "currency=${ph.priceCurrencyCode}, " +
                            "cycles=${ph.billingCycleCount}, " +
                            "period=${ph.billingPeriod}"
                }

                pd.productId
                offer.basePlanId
                offer.offerId
                offer.offerTags.toString()
            }
        }

        // Prices are published before subsSupported is set, so price listeners are called before
        // any status change from this response.
        storePrices(prices, microPrices)

        // Both products must be returned for subscriptions to count as supported, and if either is
        // missing the status falls to UNKNOWN.
        val plusPresent = listOf(
            appContext.getString(R.string.sku_plus),
            appContext.getString(R.string.sku_iap2_39_5_7d)
        ).all { id -> products.any { it.productId == id } }

        // Connection is up and products are loaded: evaluate subscription status
        handler.post {
            // Runs on the main thread, like the failure paths, so every write to subsSupported and
            // each status evaluation happens there.
            subsSupported = plusPresent
            updateSubscriptionStatus()
        }
    }

    /**
     * The first connection may retry once. On a disconnect it re-arms the timeout and reconnects
     * with retry off, so a second disconnect reports not-pro with an error.
     */
    private fun startBillingConnection(retryOnDisconnect: Boolean) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                timeoutRunnable?.let { handler.removeCallbacks(it) }

                runCatching {
                    if (retryOnDisconnect) {
                        timeoutRunnable?.let { handler.postDelayed(it, 20_000L) }
                        startBillingConnection(false)
                    } else {
                        updateProState(false, null, Throwable("Error"))
                    }
                }.onFailure {
                    updateProState(false, null, Throwable("Error"))
                    it.printStackTrace()
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The product query and the purchase query run in parallel with no set order.
                // updateSubscriptionStatus copes with either order through its purchases-null and
                // subsSupported-null guards.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    timeoutRunnable?.let { handler.removeCallbacks(it) }

                    val list = skuIds.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                    val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()

                    billingClient.queryProductDetailsAsync(params, this@BillingClientHelper)
                    queryActivePurchases()
                } else {
                    billingResult.responseCode
                    billingResult.debugMessage

                    // After cancelling the timeout, fallback prices are published if none exist
                    // yet, status moves to UNKNOWN, and pro is reported false.
                    timeoutRunnable?.let { handler.removeCallbacks(it) }

                    if (prices == null) {
                        storePrices(LinkedHashMap(), LinkedHashMap<String, Long>())
                    }
                    handler.post {
                        subsSupported = false
                        updateSubscriptionStatus()
                    }

                    updateProState(false, null, Throwable("Error"))
                }
            }
        })
    }

    /**
     * Sits after every property, so the handler, timeoutRunnable, acknowledgeListener and listener
     * lists are initialized before any connection callback can use them.
     */
    init {
        startBillingConnection(true)
    }
}
