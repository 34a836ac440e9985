/*
 * Shows the subscription paywall: it inflates the offer cards, wires their clicks and fills their
 * prices from two sources. In onViewCreated it seeds skuPriceStrings and skuPriceValues with
 * FallbackPrices and renders them. It then creates BillingClientHelper, whose SkuDetailsCallback
 * overwrites the map entries with store data and renders again. updatePrices walks the maps keyed
 * by SKU string and sends each entry to the trial, monthly, six-month or yearly views, building
 * per-month and savings text. Card clicks go through purchaseSku, and the presenter stays attached
 * from onViewCreated until onDestroyView.
 */
package com.valtavo.lib.feature.removead

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.colormoon.readmoretextview.ReadMoreTextView
import com.google.gson.Gson
import com.services.BillingClientHelper
import billing.SkuDetailsCallback
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.dashboard.DashboardFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.paywall.FallbackPrices
import com.valtavo.lib.pem.PemGenerationException
import com.valtavo.lib.util.PriceParserHelper
import java.util.Locale
import javax.inject.Inject
import me.drakeet.support.toast.ToastCompat

open class RemoveAdFragment : BaseFragment(), RemoveAdView, View.OnClickListener {

    /**
     * Injected before the view exists; onViewCreated and onDestroyView dereference it with !!, so
     * injection must have happened by then.
     */
    @Inject
    @JvmField
    var presenter: RemoveAdPresenter? = null

    /**
     * Read only by purchaseSku, to decide whether the purchase flow is blocked.
     */
    @Inject
    @JvmField
    var repository: Repository? = null
    var monthlyPriceView: TextView? = null
    var descriptionView: ReadMoreTextView? = null
    var trialInfoView: TextView? = null

    var sixMonthPriceView: TextView? = null
    var sixMonthPerMonthView: TextView? = null
    var sixMonthSaveView: TextView? = null

    var yearlyPriceView: TextView? = null
    var yearlyPerMonthView: TextView? = null
    var yearlySaveView: TextView? = null

    var privateServersView: TextView? = null
    var featureViewTwo: TextView? = null
    var featureViewOne: TextView? = null
    var featureViewThree: TextView? = null

    /**
     * Taken from the host activity in onAttach, which refuses any host that does not implement the
     * interface.
     */
    var interactionListener: DashboardFragment.OnFragmentInteractionListener? = null
    var closeButton: View? = null
    
    // SKU strings
    var monthlySku: String? = null
    /**
     * These stay null until onViewCreated reads them from resources; updatePrices matches map keys
     * against them, so a price whose key matches none of them is ignored.
     */
    var trialSku: String? = null
    var sixMonthSku: String? = null
    var yearlySku: String? = null

    // Cached data from billing callbacks and fallback prices
    var skuPriceStrings: MutableMap<String?, String?> = HashMap()
    /**
     * Holds priceAmountMicros per SKU; it is used only for the savings ratios, while
     * skuPriceStrings supplies the displayed text.
     */
    var skuPriceValues: MutableMap<String?, Long?> = HashMap()

    var monthlyButton: View? = null
    var sixMonthButton: View? = null
    var trialButton: View? = null
    var yearlyButton: View? = null
    var billingHelper: BillingClientHelper? = null

    /**
     * 0.0 means no monthly price has been parsed yet, -0.01 means a delayed refresh is already
     * scheduled, and a positive value is the parsed monthly amount.
     */
    var baseMonthlyPrice = 0.0
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single shared instance, so removeCallbacks can cancel a pending refresh before a new one
     * is posted or when the view is destroyed.
     */
    val refreshRunnable = Runnable { updatePrices() }

    /**
     * Checks if this RemoveAdFragment is added to its activity and view hierarchy is still valid
     */
    fun isFragmentReady(): Boolean {
        return isAdded && getView() != null && getActivity() != null
    }

    /**
     * While attached, the string comes from the fragment. Otherwise it comes from the activity's
     * application context. Any exception, including requireActivity failing when there is no
     * activity, returns defaultValue.
     */
    fun getStringOrDefault(resId: Int, defaultValue: String): String {
        if (isAdded && getContext() != null) {
            try {
                return getString(resId)
            } catch (e: Exception) {
                return defaultValue
            }
        } else {
            try {
                return requireActivity().applicationContext.getString(resId)
            } catch (e: Exception) {
                return defaultValue
            }
        }
    }

    /**
     * Each offer card id maps to its SKU field. The ToS text opens the URL resource in a VIEW
     * intent, and a failure to start it, such as no app handling the link, is swallowed.
     */
    override fun onClick(v: View) {
        val id = v.getId()
        if (id == R.id.offer_item_one) {
            purchaseSku(monthlySku)
        } else if (id == R.id.offer_item_six) {
            purchaseSku(sixMonthSku)
        } else if (id == R.id.offer_item_two) {
            purchaseSku(yearlySku)
        } else if (id == R.id.offer_item_trial) {
            purchaseSku(trialSku)
        } else if (id == R.id.subscription_tos_text) {
            val intent = Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.terms_of_service_url)))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.toString()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DashboardFragment.OnFragmentInteractionListener) {
            interactionListener = context
        } else {
            throw RuntimeException(getString(R.string.error_screen_listener))
        }
    }

    /**
     * The monthly, six-month and trial cards and the description view are dereferenced with !!, so
     * the layout must contain them. The yearly card is optional and gates the feature-label block.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.rmad_fragment_remove_ad, container, false)
        val scrollView = view.findViewById<LinearLayout?>(R.id.sub_scroll_view)
        monthlyPriceView = view.findViewById<TextView?>(R.id.offer_description_one)
        descriptionView = view.findViewById<ReadMoreTextView?>(R.id.trial_description)
        trialInfoView = view.findViewById<TextView?>(R.id.trial_info)
        sixMonthPriceView = view.findViewById<TextView?>(R.id.offer_description_six)
        sixMonthPerMonthView = view.findViewById<TextView?>(R.id.offer_per_month_six)
        sixMonthSaveView = view.findViewById<TextView?>(R.id.sub_coast_item_six)
        yearlyPriceView = view.findViewById<TextView?>(R.id.offer_description_two)
        yearlyPerMonthView = view.findViewById<TextView?>(R.id.offer_per_month_two)
        yearlySaveView = view.findViewById<TextView?>(R.id.sub_coast_item_two)
        privateServersView = view.findViewById<TextView?>(R.id.offer_private_servers_count)
        view.findViewById<TextView>(R.id.subscription_tos_text)
            .setMovementMethod(LinkMovementMethod.getInstance())
        monthlyButton = view.findViewById<View?>(R.id.offer_item_one)
        sixMonthButton = view.findViewById<View?>(R.id.offer_item_six)
        trialButton = view.findViewById<View?>(R.id.offer_item_trial)
        yearlyButton = view.findViewById<View?>(R.id.offer_item_two)
        // On TV devices focus starts on the monthly card, so D-pad navigation has a starting
        // point.
        if (App.isTvDevice) monthlyButton!!.requestFocus()
        descriptionView!!.setMovementMethod(ScrollingMovementMethod())
        monthlyButton!!.setOnClickListener(this)
        sixMonthButton!!.setOnClickListener(this)
        trialButton!!.setOnClickListener(this)
        if (yearlyButton != null) yearlyButton!!.setOnClickListener(this)
        if (yearlyButton != null) {
            val privateServersTitle =
                view.findViewById<TextView?>(R.id.offer_private_servers_title)
            val serverLocationsBold = view.findViewById<TextView?>(R.id.offer_servers_count)
            // Every "PRO" in the title is wrapped in a coloured font tag and rendered through
            // Html.fromHtml.
            if (privateServersTitle != null) privateServersTitle.setText(
                Html.fromHtml(
                    privateServersTitle.getText().toString()
                        .replace("PRO", "<font color='#FFD529'>PRO</font>")
                )
            )
            if (serverLocationsBold != null) serverLocationsBold.setText(
                capitalizeWord(
                    serverLocationsBold.getText().toString()
                )
            )
            featureViewTwo = view.findViewById<TextView?>(R.id.offer_private_servers_count_item_two)
            featureViewOne = view.findViewById<TextView?>(R.id.offer_private_servers_count_item_one)
            featureViewThree =
                view.findViewById<TextView?>(R.id.offer_private_servers_count_item_six)
            // The server count from SettingPreferences is formatted into the string resource.
            // capitalizeWord then lowercases everything after the first character.
            privateServersView!!.setText(
                capitalizeWord(
                    String.format(
                        getStringOrDefault(
                            R.string.rmad_offer_private_servers,
                            "%s private servers"
                        ), SettingPreferences(getContext(), Gson()).getServersCount()
                    )
                )
            )
            // These two replacements restore the casing that capitalizeWord removed, covering both
            // the Latin "pro" and the Cyrillic "про" spellings.
            privateServersView!!.setText(privateServersView!!.getText().toString().replace("pro", "PRO"))
            privateServersView!!.setText(privateServersView!!.getText().toString().replace("про", "PRO"))
            if (featureViewOne != null) {
                featureViewOne!!.setText(capitalizeWord(featureViewOne!!.getText().toString()))
            }
            if (featureViewTwo != null) {
                featureViewTwo!!.setText(capitalizeWord(featureViewTwo!!.getText().toString()))
            }
            if (featureViewThree != null) {
                featureViewThree!!.setText(capitalizeWord(featureViewThree!!.getText().toString()))
            }
            val cardsScrollView =
                view.findViewById<HorizontalScrollView?>(R.id.subscription_cards_scroll_view)
            if (cardsScrollView != null) {
                cardsScrollView.setOnScrollChangeListener(ScrollSyncListener(this, cardsScrollView, view))
            }
        }
        // The legal links row is shown only when isLegalLinksHidden returns false.
        // SimpleClickListener gets 0 for the ToS link and 1 for the privacy link, and a failed
        // lookup is only logged.
        if (getActivity() != null && !PemGenerationException.isLegalLinksHidden(getActivity())) {
            try {
                val ppCard = view.findViewById<View>(R.id.legal_links_inline)
                ppCard.setVisibility(View.VISIBLE)
                val tos_link = view.findViewById<View>(R.id.tos_link)
                tos_link.setOnClickListener(SimpleClickListener(this, 0))
                view.findViewById<View>(R.id.privacy_policy_link)
                    .setOnClickListener(SimpleClickListener(this, 1))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The description collapses to three lines with read-more and read-less labels, using the
        // same colour in both states.
        descriptionView!!.setTrimLines(3)
        descriptionView!!.setExpandedTextColor(R.color.colorWhite)
        descriptionView!!.setCollapsedTextColor(R.color.colorWhite)
        descriptionView!!.setCollapsedText(getString(R.string.rmad_read_more))
        descriptionView!!.setExpandedText(getString(R.string.rmad_read_less))
        closeButton = view.findViewById<View?>(R.id.close_button)
        if (closeButton != null) {
            closeButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (getActivity() as NavigationActivity).closeCurrentScreen()
                }
            })
        }
        // This placeholder price text stays until updatePrices formats the trial description with
        // the trial SKU's price.
        val descriptionText = String.format(
            getString(R.string.rmad_product_description_trial),
            "$3.69" + getString(R.string.common_plan_month)
        )
        descriptionView!!.setText(descriptionText)

        return view
    }

    /**
     * The pending refresh is cancelled before teardown so updatePrices is not queued against a
     * destroyed view; isFragmentReady is the second guard.
     */
    override fun onDestroyView() {
        mainHandler.removeCallbacks(refreshRunnable)
        super.onDestroyView()
        presenter!!.detachView()
    }

    /**
     * The order matters. The SKU fields must be set before updatePrices can match keys, and
     * fallback prices are rendered before the billing helper exists, so something shows before
     * store data arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter!!.attachView(this)
        try {
            monthlySku = getString(R.string.product_sku_monthly1)
            trialSku = getString(R.string.product_sku_trial)
            sixMonthSku = getString(R.string.product_sku_six_months)
            yearlySku = getString(R.string.product_sku_annually)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Copies the formatted price and micros of each product into the maps on the UI thread
        // (ads_mobile_sdk.RemoveAdPricesTask). This replaces fallback entries with the same key, while products
        // the store omits keep their fallback values.
        val skuDetailsCallback = SkuDetailsCallback(this, 1)
        val billingStateListener: BillingClientHelper.ProListener =
            object : BillingClientHelper.ProListener {
                // A billing error or disconnect is ignored, so the prices last rendered stay on
                // screen.
                override fun onProChanged(isPro: Boolean, details: Triple<String, String, String>?, err: Throwable?) {
                }
            }
        // These are the SKUs queried from the store; if a resource lookup throws, the list keeps
        // only the entries added before it.
        val skuList = ArrayList<String>()
        try {
            skuList.add(getResources().getString(R.string.product_sku_trial))
            skuList.add(getResources().getString(R.string.product_sku_monthly1))
            skuList.add(getResources().getString(R.string.product_sku_six_months))
            skuList.add(getResources().getString(R.string.product_sku_annually))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Initialize fallback prices immediately
        if (getContext() != null) {
            // Fresh HashMap copies keep the maps mutable and owned by this fragment, so the
            // callback's put calls never write into FallbackPrices' maps.
            skuPriceStrings = HashMap(
                FallbackPrices.getFormattedPrices(
                    getContext()!!
                )
            )
            skuPriceValues = HashMap(
                FallbackPrices.getPriceMicros(
                    getContext()!!
                )
            )
            updatePrices()
        }
        billingHelper =
            BillingClientHelper(requireActivity(), skuDetailsCallback, billingStateListener, skuList)
        // Tells the host the view is ready; a failure, including the cast when the host is another
        // activity, is ignored.
        try {
            (getActivity() as NavigationActivity).onFragmentViewCreated()
        } catch (e: Exception) {
        }
    }

    /**
     * Re-renders every entry on each call, so repeated calls are harmless. HashMap order is
     * unspecified, so the six-month or yearly entry may be handled before the monthly one in the
     * same pass.
     */
    fun updatePrices() {
        // Skip UI updates when the fragment is no longer attached
        if (!isFragmentReady()) {
            return
        }

        for (sku in skuPriceStrings.keys) {
            val price = skuPriceStrings[sku]

            // Skip incomplete entries
            if (sku == null || price == null) {
                continue
            }

            // Update UI elements with null checks
            if (descriptionView != null && trialSku == sku) {
                if (getActivity() != null) {
                    val descriptionView = descriptionView
                    val priceItem = price + getString(R.string.common_plan_month)
                    val description = String.format(
                        getStringOrDefault(R.string.rmad_product_description_trial, "%s trial info"),
                        priceItem
                    )
                    if (descriptionView != null && isFragmentReady()) {
                        // TextFitRunnable runs at once when the view already has a layout;
                        // otherwise it is posted so it runs after layout.
                        val fitRunnable = TextFitRunnable(this, descriptionView, description, 0)
                        if (descriptionView.isLaidOut() && descriptionView.getLayout() != null) {
                            fitRunnable.run()
                        } else {
                            descriptionView.post(fitRunnable)
                        }
                    }
                    if (trialInfoView != null) {
                        trialInfoView!!.setText(
                            String.format(
                                getString(R.string.rmad_product_details_trial_screen),
                                price + getStringOrDefault(R.string.common_plan_month, "month")
                            )
                        )
                    }
                }
            } else if (monthlySku == sku) {
                // parse base per-month from formatted price
                val parts = price.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
                // "4.99 €" parses from parts[0] as 4.99. "US$ 4,99" fails on parts[0], then
                // parts[1] becomes "4.99". "$4.99" fails both times (parts[1] is out of range) and
                // gives 0.0.
                var perMonth: Double
                try {
                    perMonth = parts[0].replace(",", ".").toDouble()
                } catch (e: Exception) {
                    try {
                        perMonth = parts[1].replace(",", ".").toDouble()
                    } catch (e1: Exception) {
                        perMonth = 0.0
                    }
                }

                // A zero result means parsing failed, so the previous baseMonthlyPrice is kept.
                if (perMonth != 0.0) baseMonthlyPrice = perMonth
                monthlyPriceView!!.setText(price + " " + getStringOrDefault(R.string.common_plan_month, "month"))
            } else if (sixMonthSku == sku) {
                // Six months
                val sixMonthPerMonth = PriceParserHelper.getPerMonthPrice(
                    6,
                    price,
                    getStringOrDefault(R.string.common_plan_month, "month")
                )
                if (sixMonthPriceView != null && getContext() != null) {
                    sixMonthPriceView!!.setText(
                        price + " /" + getStringOrDefault(
                            R.string.rmad_plan_six_month,
                            "6 month"
                        )
                    )
                }
                if (sixMonthPriceView != null) sixMonthPerMonthView!!.setText("~ " + sixMonthPerMonth)
                // compute savings
                try {
                    // Savings compare micros per month. For example, monthly 9,990,000 and
                    // six-month 41,940,000 give 6,990,000 per month, so 100 - 100 * 6.99 / 9.99 =
                    // 30.03, which becomes "save <b>30%</b>". A missing key throws at !! and
                    // leaves the label unchanged.
                    val monthValue = skuPriceValues[monthlySku]!!
                        .toFloat()
                    val perMonthValue = skuPriceValues[sixMonthSku]!!
                        .toFloat() / 6f
                    if (sixMonthSaveView != null) sixMonthSaveView!!.setText(
                        Html.fromHtml(
                            String.format(
                                "%s <b>%d%%</b>",
                                getStringOrDefault(R.string.common_save, "save"),
                                (100f - 100f * perMonthValue / monthValue).toInt()
                            )
                        )
                    )
                } catch (_: Exception) {
                }
                // If no monthly price has been parsed yet, a single re-render is scheduled after
                // 500 ms. Setting -0.01 keeps later passes from scheduling it again until the
                // monthly branch stores a parsed value.
                if (baseMonthlyPrice == 0.0) {
                    baseMonthlyPrice = -0.01
                    mainHandler.removeCallbacks(refreshRunnable)
                    mainHandler.postDelayed(refreshRunnable, 500)
                }
            } else if (yearlySku == sku) {
                val yearlyPerMonth = PriceParserHelper.getPerMonthPrice(
                    12,
                    price,
                    getStringOrDefault(R.string.common_plan_month, "month")
                )
                if (yearlyPriceView != null && getContext() != null) {
                    yearlyPriceView!!.setText(
                        price + " /" + getStringOrDefault(
                            R.string.common_plan_year,
                            "year"
                        )
                    )
                }
                if (yearlyPerMonthView != null) yearlyPerMonthView!!.setText("~" + yearlyPerMonth)
                try {
                    // Same ratio over 12 months: monthly 9,990,000 and yearly 59,880,000 give
                    // 4,990,000 per month, so 100 - 49.95 = 50.05, shown as 50%.
                    val monthValue = skuPriceValues[monthlySku]!!
                        .toFloat()
                    val perMonthValue = skuPriceValues[yearlySku]!!
                        .toFloat() / 12f
                    if (yearlySaveView != null && getActivity() != null) yearlySaveView!!.setText(
                        Html.fromHtml(
                            String.format(
                                "%s <b>%d%%</b>",
                                getStringOrDefault(R.string.common_save, "save"),
                                (100f - 100f * perMonthValue / monthValue).toInt()
                            )
                        )
                    )
                } catch (_: Exception) {
                }
                if (baseMonthlyPrice == 0.0) {
                    baseMonthlyPrice = -0.01
                    mainHandler.removeCallbacks(refreshRunnable)
                    mainHandler.postDelayed(refreshRunnable, 500)
                }
            }
        }
    }

    /**
     * When repository reports subscription status 1, only a toast is shown, through ToastCompat on
     * Android 7.1 and Toast elsewhere. Otherwise the purchase starts only while an activity is
     * present, and a null sku throws at !!.
     */
    fun purchaseSku(sku: String?) {
        // Users who already have PRO are not offered a purchase
        if (repository!!.getSubscriptionStatus() == 1) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                ToastCompat.makeText(App.instance, getStringOrDefault(R.string.error_has_pro, "already PRO"), Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(App.instance, getStringOrDefault(R.string.error_has_pro, "already PRO"), Toast.LENGTH_LONG).show()
            }
            return
        }

        // Validate activity context
        val activity = getActivity()
        if (activity != null) {
            billingHelper!!.startPurchase(sku!!, activity, null)
        }
    }

    companion object {
        @JvmStatic
        fun capitalizeWord(str: String): String {
            return str.substring(0, 1).uppercase(Locale.getDefault()) +
                    str.substring(1).lowercase(Locale.getDefault())
        }

        @JvmStatic
        fun highlightSelectedPlan(rootView: View, position: Int) {
            // Find the plan indicator views
            val planOneView = rootView.findViewById<View?>(R.id.plan_indicator_1)
            val planTwoView = rootView.findViewById<View?>(R.id.plan_indicator_2)
            val planThreeView = rootView.findViewById<View?>(R.id.plan_indicator_3)

            if (planOneView == null || planTwoView == null || planThreeView == null) {
                return
            }

            // Reset all plans to default color
            planOneView.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#D3D3D3"))
            planTwoView.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#D3D3D3"))
            planThreeView.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#D3D3D3"))

            // Highlight the selected plan
            when (position) {
                1 -> planOneView.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#4FBBFF"))

                2 -> planTwoView.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#4FBBFF"))

                3 -> planThreeView.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#4FBBFF"))
            }
        }
    }
}
