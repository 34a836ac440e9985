/*
 * The offers screen for users without a running subscription: FULL shows the regular plans,
 * WINBACK the winback prices of the same plans. A tap on a plan row selects it, the button buys the
 * selected plan through PaywallBillingHelper (no trial). Default prices show until the store
 * answers. A completed winback purchase stamps winbackUsedAt, so the offer returns at most once a
 * year. In preview (debug builds) no billing is attached.
 */
package com.valtavo.lib.feature.paywall

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.valtavo.lib.App
import com.valtavo.lib.R

/**
 * The fragment is its own billing listener. The helper made in onViewCreated reports prices,
 * loading and purchase results back through the overridden callbacks. planRows and titleView are
 * filled in onViewCreated and cleared in onDestroyView, so they only point at live views while the
 * view exists.
 */
class ProOffersFragment : Fragment(), PaywallBillingHelper.Listener {

    /** One selectable plan row of the screen. */
    class PlanRow(
        @JvmField val view: View,
        @JvmField val plan: PaywallPlan,
        @JvmField val priceView: TextView,
        @JvmField val detailView: TextView
    )

    /**
     * Read from the arguments on every access; a missing argument, or a value that is not a
     * PaywallMode, gives FULL.
     */
    val mode: PaywallMode
        get() = arguments?.getSerializable("mode") as? PaywallMode ?: PaywallMode.FULL

    @JvmField
    var selectedPlan: PaywallPlan = PaywallPlan.YEAR

    /**
     * Holds rows in the order year, half-year, month; ProOffersTvLayoutAction's default mode walks
     * this list to enlarge each row.
     */
    @JvmField
    val planRows = ArrayList<PlanRow>()

    var titleView: TextView? = null

    private var billingHelper: PaywallBillingHelper? = null
    private var catalog: PaywallCatalog? = null
    /**
     * The last prices the helper delivered; while null, updatePrices leaves the rows as they are.
     */
    private var prices: PaywallPrices? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pro_offers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById<TextView>(R.id.pro_title).also {
            it.setText(if (mode == PaywallMode.WINBACK) R.string.pro_offers_winback_title else R.string.pro_offers_title)
        }
        // Without this clear, a view created again for the same fragment would add a second set of
        // rows that still point at the old views.
        planRows.clear()
        addRow(view, R.id.pro_plan_year, PaywallPlan.YEAR)
        addRow(view, R.id.pro_plan_half_year, PaywallPlan.HALF_YEAR)
        addRow(view, R.id.pro_plan_month, PaywallPlan.TRIAL)
        view.findViewById<View>(R.id.close_button).setOnClickListener(ProOffersClickListener(this, 0))
        val planButton = view.findViewById<TextView>(R.id.pro_plan_button)
        planButton.setOnClickListener(ProOffersClickListener(this, 1))
        val disclaimer = view.findViewById<TextView>(R.id.disclaimer)
        disclaimer.movementMethod = LinkOnlyMovementMethod
        LegalText.autoFitText(disclaimer)

        val content = view.findViewById<View>(R.id.pro_content)
        val scroll = view.findViewById<View>(R.id.pro_scroll)
        ViewCompat.setOnApplyWindowInsetsListener(
            view,
            ProOffersInsetsListener(
                view.findViewById(R.id.pro_header), content, content.paddingTop, this,
                view.findViewById(R.id.pro_plans), scroll, view.findViewById(R.id.pro_bottom_bar), null,
                view.findViewById(R.id.pro_body), scroll, content, disclaimer
            )
        )
        view.addOnLayoutChangeListener(ProLayoutChangeListener(1))
        val body = view.findViewById<ViewGroup>(R.id.pro_body)
        val benefits = ArrayList<View>()
        // Takes the body's children as they are at this moment; views added to the body later are
        // not in the list.
        for (i in 0 until body.childCount) benefits.add(body.getChildAt(i))
        view.addOnLayoutChangeListener(
            ProOffersBadgeListener(
                ProBadges(view.findViewById<ImageView>(R.id.pro_badge), view.findViewById(R.id.pro_badge_small), planButton, null),
                true, view.findViewById(R.id.pro_header), content, this, benefits, titleView!!
            )
        )

        // Layout variants: compact phones, landscape, TV.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (PaywallLayout.isCompactPortrait(resources)) ProOffersLayoutAction(view, this, 0).invoke()
        if (App.isTvDevice) {
            ProOffersLayoutAction(view, this, 3).invoke()
            ProOffersLayoutAction(view, this, 2).invoke()
            // Mode 5 falls to the default branch with the fragment as target and enlarges every
            // plan row, so it must run after the addRow calls above.
            ProOffersTvLayoutAction(this, 5).invoke()
            // The remote's Back key closes the screen on TV.
            ProOffersTvLayoutAction(view, 1).invoke()
            // Mode 3 also removes the close spacer from layout.
            ProOffersTvLayoutAction(view, 3).invoke()
        } else {
            // Off TV, the TV hero view is removed from layout.
            view.findViewById<View>(R.id.pro_tv_hero).visibility = View.GONE
            if (landscape) ProOffersLayoutAction(view, this, 1).invoke()
        }
        TvFocus.prepareFocus(view)
        scroll.post(PaywallViewRunnable(scroll, 3))
        // Applies the current selection, YEAR at first, to the row views just created.
        select(selectedPlan)

        // Preview fills the rows from the default prices and never creates a catalog or helper, so
        // startPurchase shows its preview message.
        if (arguments?.getBoolean("preview") == true) {
            onPricesLoaded(PaywallPrices.defaultPrices())
            return
        }
        val activity = requireActivity()
        // The catalog and the helper are set together, so startPurchase finds either both or
        // neither.
        catalog = PaywallCatalog.fromResources(activity).also {
            billingHelper = PaywallBillingHelper(activity, (activity as PaywallActivity).repository, it, this)
        }
        billingHelper?.loadAndConnect()
    }

    /**
     * The helper is destroyed with the view; the next onViewCreated builds a new one.
     */
    override fun onDestroyView() {
        billingHelper?.destroy()
        billingHelper = null
        titleView = null
        planRows.clear()
        super.onDestroyView()
    }

    /**
     * Each row layout must contain pro_plan_price and pro_plan_detail views.
     */
    private fun addRow(root: View, id: Int, plan: PaywallPlan) {
        val row = root.findViewById<View>(id)
        row.setOnClickListener { select(plan) }
        planRows.add(PlanRow(row, plan, row.findViewById(R.id.pro_plan_price), row.findViewById(R.id.pro_plan_detail)))
    }

    /**
     * Marks as selected only the row whose plan matches; all other rows are unselected.
     */
    private fun select(plan: PaywallPlan) {
        selectedPlan = plan
        for (row in planRows) row.view.isSelected = row.plan == plan
    }

    /** Buys [plan] without a trial; without a ready store it fails at once. */
    fun startPurchase(plan: PaywallPlan) {
        // The helper and catalog are null in preview and after onDestroyView, so a tap then gives
        // only the message.
        val helper = billingHelper
        val ids = catalog
        if (helper == null || ids == null) {
            showMessage("Preview: no purchase")
            return
        }
        helper.startPurchase(ids.idFor(plan), false, false)
    }

    /**
     * Rounds to the nearest pixel, with halves going up. Example: 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8.0, so 8 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun setTitleSize(sp: Float) {
        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    }

    private fun showMessage(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    /** Fills each plan row from [prices]; WINBACK shows the winback price where the store has one. */
    private fun updatePrices() {
        val p = prices ?: return
        // In FULL the winback fields are ignored. In WINBACK each winback price is used only where
        // it is non-null; otherwise the regular price shows.
        val winback = mode == PaywallMode.WINBACK
        for (row in planRows) {
            when (row.plan) {
                PaywallPlan.YEAR -> {
                    row.priceView.text = getString(R.string.pro_offers_per_year, (if (winback) p.yearWinbackPrice else null) ?: p.yearPerMonth)
                    // With the default prices in FULL, this shows "$2.92" and 41. In WINBACK the
                    // percent is winbackDiscountPercent, whichever price string is shown.
                    row.detailView.text = savingText((if (winback) p.yearWinbackFull else null) ?: p.yearYearPrice, if (winback) p.winbackDiscountPercent else p.yearSavingsPercent)
                }
                PaywallPlan.HALF_YEAR -> {
                    val price = (if (winback) p.halfYearWinbackPrice else null) ?: p.halfYearPerMonth
                    // The row is hidden when neither a winback nor a regular half-year price
                    // exists.
                    row.view.visibility = if (price == null) View.GONE else View.VISIBLE
                    row.priceView.text = if (price == null) "" else getString(R.string.pro_offers_per_half_year, price)
                    // The percent is halfYearSavingsPercent in both modes. With the default
                    // prices: 1 − 22.99 / 6 / 4.99 ≈ 0.232, floored to 23.
                    row.detailView.text = savingText((if (winback) p.halfYearWinbackFull else null) ?: p.halfYearYearPrice, p.halfYearSavingsPercent)
                }
                PaywallPlan.TRIAL -> {
                    row.priceView.text = getString(R.string.pro_offers_per_month, (if (winback) p.monthWinbackPrice else null) ?: p.monthPerMonth)
                    row.detailView.text = ""
                }
            }
        }
        // If the selected row was just hidden, for example a missing half-year price, the
        // selection falls back to YEAR, whose row this method never hides.
        if (planRows.none { it.plan == selectedPlan && it.view.visibility == View.VISIBLE }) select(PaywallPlan.YEAR)
    }

    /**
     * No price gives an empty line; a price without a percent gives the plain monthly text; both
     * give the text with the saving.
     */
    private fun savingText(perMonth: String?, percent: Int?): String = when {
        perMonth == null -> ""
        percent == null -> getString(R.string.pro_offers_monthly, perMonth)
        else -> getString(R.string.pro_offers_monthly_save, perMonth, percent)
    }

    override fun onPricesLoaded(prices: PaywallPrices) {
        this.prices = prices
        updatePrices()
    }

    override fun setLoading(loading: Boolean) {
        val view = view ?: return
        // While loading, the buy button is disabled as well as the progress shown.
        view.findViewById<View>(R.id.paywall_progress).visibility = if (loading) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.pro_plan_button).isEnabled = !loading
    }

    override fun onPurchaseCompleted() {
        // Without an attached activity nothing happens, not even the winback stamp.
        val activity = activity ?: return
        if (mode == PaywallMode.WINBACK) {
            val store = WinbackStore(activity)
            // The stamp uses WinbackStore's server time, not the device clock, and is written
            // before the activity finishes.
            store.prefs.edit().putLong("winbackUsedAt", store.currentServerTime()).apply()
        }
        activity.finish()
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

    companion object {
        /** Ids of the buttons that get one fixed height on TV (ProOffersLayoutAction opcode 2). */
        @JvmStatic
        val buttonIds: List<Int> = listOf(R.id.pro_plan_button)

        @JvmStatic
        fun newInstance(mode: PaywallMode, preview: Boolean): ProOffersFragment = ProOffersFragment().apply {
            arguments = Bundle().apply {
                putSerializable("mode", mode)
                putBoolean("preview", preview)
            }
        }

        @JvmStatic
        fun setHorizontalMargins(view: View, start: Int, end: Int) {
            // Views whose layout params carry no margins are left unchanged.
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            params.marginStart = start
            params.marginEnd = end
            // Both the relative and the absolute pairs are set, so start also lands on the left
            // and end on the right; assigning layoutParams again requests a new layout.
            params.leftMargin = start
            params.rightMargin = end
            view.layoutParams = params
        }
    }
}
