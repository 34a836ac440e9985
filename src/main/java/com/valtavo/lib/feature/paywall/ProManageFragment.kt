/*
 * The screen of a PRO user: the state of the subscription, a link to Google Play's subscription
 * management, and plan switches (to the yearly plan, or to the half-year plan) through
 * PaywallBillingHelper.launchUpgrade. A pending or on-hold payment shows the pending state instead.
 * A user who is PRO through an activation code (no store purchase) sees the state without
 * switches that can work. In preview (debug builds, "preview" argument) a made-up status is shown
 * and nothing is bought.
 */
package com.valtavo.lib.feature.paywall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.services.BillingClientHelper
import com.valtavo.lib.R
import com.valtavo.lib.dialog.MultiActionClickListener

class ProManageFragment : Fragment(), PaywallBillingHelper.Listener {

    var billingHelper: PaywallBillingHelper? = null
    private var catalog: PaywallCatalog? = null

    private val previewKey: String?
        get() = arguments?.getString("preview")

    /** The store's subscription status, or a made-up one in preview. */
    val status: SubscriptionStatus?
        get() {
            val key = previewKey ?: return context?.let { BillingClientHelper.getInstance(it).lastStatus }
            return when (key) {
                "PENDING", "S4WAIT" -> SubscriptionStatus(SubscriptionKind.PENDING)
                "HOLD" -> SubscriptionStatus(SubscriptionKind.ON_HOLD)
                "S4C", "S4CY", "S4COLD" -> SubscriptionStatus(SubscriptionKind.CANCELLED_ACTIVE, previewProduct(key))
                else -> SubscriptionStatus(SubscriptionKind.ACTIVE, previewProduct(key))
            }
        }

    private fun previewProduct(key: String): String? {
        val ids = PaywallCatalog.fromResources(requireActivity())
        return if (key.endsWith("Y")) ids.yearId else ids.trialId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pro_manage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        val ids = PaywallCatalog.fromResources(activity)
        catalog = ids
        view.findViewById<View>(R.id.close_button).setOnClickListener(ProManageClickListener(this, 0))
        view.findViewById<View>(R.id.btn_manage).setOnClickListener(ProManageClickListener(this, 1))
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener(ProManageClickListener(this, 2))
        view.findViewById<View>(R.id.btn_switch_plan_alt).setOnClickListener(ProManageClickListener(this, 3))
        view.addOnLayoutChangeListener(ProLayoutChangeListener(0))
        ViewCompat.requestApplyInsets(view)

        val current = currentPlan(ids)
        // The yearly plan has its own button; the half-year plan gets a row in the alternatives.
        view.findViewById<View>(R.id.btn_switch_plan_alt).visibility =
            if (current == PaywallPlan.YEAR) View.GONE else View.VISIBLE
        val alternatives = view.findViewById<ViewGroup>(R.id.container_alt_plans)
        if (current != null && current != PaywallPlan.HALF_YEAR) {
            val row = FrameLayout(activity)
            val button = TextView(activity)
            button.id = R.id.btn_switch_plan
            button.setText(R.string.pro_manage_switch_half_year)
            button.isClickable = true
            button.setOnClickListener(MultiActionClickListener(this, PaywallPlan.HALF_YEAR, current, 2))
            row.addView(button)
            alternatives.addView(row)
        }
        showStatus()
        TvFocus.prepareFocus(view)
        view.post(PaywallViewRunnable(view, 1))
        view.post(PaywallViewRunnable(view, 2))

        if (previewKey == null) {
            billingHelper = PaywallBillingHelper(activity, (activity as PaywallActivity).repository, ids, this)
            billingHelper?.loadAndConnect()
        }
    }

    override fun onDestroyView() {
        billingHelper?.destroy()
        billingHelper = null
        super.onDestroyView()
    }

    /** The plan of the running purchase; null when there is no store purchase. */
    private fun currentPlan(ids: PaywallCatalog): PaywallPlan? = when (status?.productId) {
        null -> null
        ids.yearId -> PaywallPlan.YEAR
        ids.halfYearId -> PaywallPlan.HALF_YEAR
        else -> PaywallPlan.TRIAL
    }

    private fun showStatus() {
        val view = view ?: return
        val s = status
        when (s?.kind) {
            SubscriptionKind.PENDING, SubscriptionKind.ON_HOLD -> showPendingState()
            SubscriptionKind.CANCELLED_ACTIVE -> view.findViewById<TextView>(R.id.pro_manage_status).setText(R.string.pro_manage_cancelled)
            else -> view.findViewById<TextView>(R.id.pro_manage_status).setText(R.string.pro_manage_active)
        }
    }

    /** A payment that Google Play still waits for: nothing can be switched until it goes through. */
    fun showPendingState() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.pro_manage_status).setText(R.string.pro_manage_pending)
        view.findViewById<View>(R.id.btn_switch_plan_alt).visibility = View.GONE
        view.findViewById<View>(R.id.container_alt_plans).visibility = View.GONE
    }

    fun showMessage(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Replaces the running subscription of [oldPlan] with [plan]: a move to a shorter plan waits
     * for the end of the paid period (deferred), a move to a longer one is charged at once.
     */
    fun changePlan(plan: PaywallPlan, oldPlan: PaywallPlan) {
        if (plan == oldPlan) return
        val purchaseToken = status?.purchaseToken
        if (previewKey != null || purchaseToken == null) {
            showMessage("Preview: no purchase")
            return
        }
        billingHelper?.launchUpgrade(plan, purchaseToken, plan.ordinal > oldPlan.ordinal)
    }

    override fun onPricesLoaded(prices: PaywallPrices) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.btn_switch_plan_alt).text =
            getString(R.string.pro_manage_switch_year, prices.yearPerMonth)
    }

    override fun setLoading(loading: Boolean) {
        view?.findViewById<View>(R.id.paywall_progress)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onPurchaseCompleted() {
        showStatus()
    }

    override fun onPurchasePending() {
        setLoading(true)
    }

    override fun onPurchaseFailed() {
        setLoading(false)
        showMessage(getString(R.string.paywall_purchase_failed))
    }

    override fun onDismiss() {
        activity?.finish()
    }

    companion object
}
