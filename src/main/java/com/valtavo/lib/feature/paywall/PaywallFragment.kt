/*
 * The trial paywall (PaywallMode.TRIAL): the trial length, the price after the trial and a button
 * that starts the trial purchase through PaywallBillingHelper. Default prices show until the store
 * answers. "Continue" hands over to the host's interaction listener, the link opens expired_url,
 * close finishes the host. In preview (debug builds) no billing is attached.
 */
package com.valtavo.lib.feature.paywall

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.valtavo.lib.R
import com.valtavo.lib.feature.dashboard.DashboardFragment

class PaywallFragment : Fragment(), PaywallBillingHelper.Listener {

    @JvmField
    var interactionListener: DashboardFragment.OnFragmentInteractionListener? = null

    /** The view that takes D-pad focus when the screen opens (PaywallRefreshRunnable mode 3). */
    @JvmField
    var focusView: View? = null

    var primaryBadge: ImageView? = null
    var secondaryBadge: ImageView? = null

    /** The offer the button buys; the badges show while one is selected. */
    var selectedOffer: PaywallPlan? = PaywallPlan.TRIAL

    private var billingHelper: PaywallBillingHelper? = null
    private var catalog: PaywallCatalog? = null
    private var prices: PaywallPrices? = null
    private var loading = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        interactionListener = context as? DashboardFragment.OnFragmentInteractionListener
    }

    override fun onDetach() {
        interactionListener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_paywall, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        primaryBadge = view.findViewById(R.id.pro_badge)
        secondaryBadge = view.findViewById(R.id.pro_badge_small)
        val planButton = view.findViewById<TextView>(R.id.pro_plan_button)
        planButton.setOnClickListener { startTrial() }
        view.findViewById<View>(R.id.paywall_continue).setOnClickListener(PaywallClickListener(this, 1))
        view.findViewById<View>(R.id.paywall_expired_link).setOnClickListener(PaywallClickListener(this, 0))
        view.findViewById<View>(R.id.close_button).setOnClickListener {
            interactionListener?.onPaywallClosed()
            activity?.finish()
        }
        val disclaimer = view.findViewById<TextView>(R.id.disclaimer)
        disclaimer.movementMethod = LinkOnlyMovementMethod
        LegalText.autoFitText(disclaimer)
        val trialRow = view.findViewById<View>(R.id.paywall_trial_row)
        trialRow.addOnLayoutChangeListener(TextFitLayoutListener(trialRow, view.findViewById(R.id.paywall_trial_text)))
        view.addOnLayoutChangeListener(PaywallLayoutListener(this, 0))
        TvFocus.prepareFocus(view)
        focusView = planButton
        view.post(PaywallRefreshRunnable(this, 3))

        if (arguments?.getBoolean("preview") == true) {
            onPricesLoaded(PaywallPrices.defaultPrices())
            return
        }
        val activity = requireActivity()
        catalog = PaywallCatalog.fromResources(activity).also {
            billingHelper = PaywallBillingHelper(activity, (activity as PaywallActivity).repository, it, this)
        }
        billingHelper?.loadAndConnect()
    }

    override fun onDestroyView() {
        billingHelper?.destroy()
        billingHelper = null
        focusView = null
        primaryBadge = null
        secondaryBadge = null
        super.onDestroyView()
    }

    /** Starts the trial of the trial product; without a ready store it fails at once. */
    private fun startTrial() {
        val helper = billingHelper
        val ids = catalog
        if (helper == null || ids == null) {
            showMessage("Preview: no purchase")
            return
        }
        helper.startPurchase(ids.trialId, true, false)
    }

    /** Shows the trial length and the price that follows it. */
    fun updateUi() {
        val view = view ?: return
        val p = prices ?: return
        val days = p.monthTrialDays
        view.findViewById<TextView>(R.id.paywall_trial_text).text =
            if (days != null) getString(R.string.paywall_trial_days, days) else getString(R.string.paywall_trial_default)
        view.findViewById<TextView>(R.id.paywall_price_text).text = getString(R.string.paywall_then_price, p.monthPerMonth)
        view.findViewById<View>(R.id.paywall_progress).visibility = if (loading) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.pro_plan_button).isEnabled = !loading
    }

    /** Compact portrait screens drop the hero image so the offer fits without scrolling. */
    fun updateLayout() {
        val view = view ?: return
        val hero = view.findViewById<View>(R.id.pro_hero) ?: return
        val visibility = if (PaywallLayout.isCompactPortrait(resources)) View.GONE else View.VISIBLE
        if (hero.visibility != visibility) {
            hero.visibility = visibility
            view.post(PaywallViewRunnable(view, 0))
        }
    }

    private fun showMessage(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onPricesLoaded(prices: PaywallPrices) {
        this.prices = prices
        updateUi()
    }

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        view?.post(PaywallRefreshRunnable(this, 1))
    }

    override fun onPurchaseCompleted() {
        activity?.finish()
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
}
