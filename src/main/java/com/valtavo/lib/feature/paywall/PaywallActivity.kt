/*
 * Hosts the paywall and decides which fragment fills fragment_container, based on the billing
 * helper's last subscription status. onCreate either shows a preview fragment and stops, or
 * restores the saved target, routes once and registers a listener that re-routes on the UI thread
 * after each status change. Preview needs a debuggable build and a "preview" extra. onDestroy
 * removes that listener. routeToTarget maps the status to TRIAL, MANAGE, FULL or WINBACK, keeping
 * the winback window's timestamps in WinbackStore prefs, and swaps the fragment only when the
 * target changes or the container is empty.
 */
package com.valtavo.lib.feature.paywall

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.services.BillingClientHelper
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.feature.dashboard.DashboardFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.util.LocaleHelper
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject

class PaywallActivity : AppCompatActivity(), HasSupportFragmentInjector,
    DashboardFragment.OnFragmentInteractionListener {

    override fun supportFragmentInjector(): AndroidInjector<Fragment> = fragmentInjector

    override fun attachBaseContext(newBase: Context) {
        // Reads the language setting before the activity has its own resources. Any failure falls
        // back to the given context's locale.
        val useEnglish = try {
            SettingPreferences(newBase, Gson()).prefs.getBoolean("key_eng", false)
        } catch (e: Exception) {
            false
        }
        if (useEnglish) {
            super.attachBaseContext(LocaleHelper.applyEnglish(newBase))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun openCodeActivation() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing NavigationActivity. The paywall then
        // finishes, so Back doesn't return to it.
        val i = Intent(this, NavigationActivity::class.java)
        i.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        i.putExtra("open_code_activation", true)
        startActivity(i)
        finish()
    }
    override fun onPaywallClosed() {}

    // "Continue with the free version" (PaywallClickListener): the paywall closes.
    override fun onContinueClicked() = finish()

    // The paywall has no server list and no connection to end.
    override fun openServerSelection() {}

    override fun onDisconnectRequested() {}

    @Inject
    lateinit var fragmentInjector: DispatchingAndroidInjector<Fragment>

    @Inject
    lateinit var repository: Repository
    private var routingListener: BillingClientHelper.StatusListener? = null
    private var target: PaywallTarget? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate so that repository and fragmentInjector are ready when
        // fragments are restored.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION") window.setStatusBarColor(Color.TRANSPARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).setAppearanceLightStatusBars(false)
        setContentView(R.layout.activity_paywall)
        // The key is uppercased, so "s2" and "S2" both match.
        val previewKey =
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                intent.getStringExtra("preview") != null
            ) intent.getStringExtra("preview")!!.uppercase() else null
        if (previewKey != null) {
            // On recreation the fragment manager restores the preview fragment by itself, so
            // nothing is added again.
            if (savedInstanceState == null) {
                isPreview = true
                target = null
                // Manage keys are checked first, then S2 and S3. Any other key, including S1 or an
                // unknown one, gets the trial paywall.
                val previewFragment: Fragment = when {
                    previewKey in managePreviewKeys -> ProManageFragment().also {
                        it.arguments = Bundle().apply { putString("preview", previewKey) }
                    }

                    parseMode(previewKey) == PaywallMode.FULL ->
                        ProOffersFragment.newInstance(PaywallMode.FULL, true)

                    parseMode(previewKey) == PaywallMode.WINBACK ->
                        ProOffersFragment.newInstance(PaywallMode.WINBACK, true)

                    else -> PaywallFragment().also {
                        it.arguments = Bundle().apply {
                            putSerializable("mode", PaywallMode.TRIAL); putBoolean(
                            "preview",
                            true
                        )
                        }
                    }
                }
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, previewFragment)
                    .commitNow()
            }
            // Preview mode never registers the billing listener or routes.
            return
        }
        // The restored target lets routeToTarget keep the restored fragment when the status is
        // unchanged.
        target = savedInstanceState?.getSerializable("paywall_target") as? PaywallTarget
        isPreview = false
        routeToTarget()
        // Guards against registering a second listener with the shared helper.
        if (routingListener == null) {
            // Re-route whenever the billing helper reports a new subscription status.
            val listener = object : BillingClientHelper.StatusListener {
                override fun onStatusChanged(status: SubscriptionStatus) {
                    runOnUiThread { routeToTarget() }
                }
            }
            routingListener = listener
            val helper = BillingClientHelper.getInstance(this)
            helper.statusListeners.add(listener)
            // Replays the cached status at once, so routing doesn't wait for the next change.
            helper.lastStatus?.let { listener.onStatusChanged(it) }
            helper.refreshIfReady()
        }
    }

    private var isPreview = false
    private fun parseMode(key: String): PaywallMode? = when (key) {
        "S1" -> PaywallMode.TRIAL
        "S2" -> PaywallMode.FULL
        "S3" -> PaywallMode.WINBACK
        else -> null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Passes results on to whichever fragment is currently shown.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see the newest intent; routing is not re-run here.
        setIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // target may be null; it is read back with a safe cast in onCreate.
        outState.putSerializable("paywall_target", target)
    }

    override fun onDestroy() {
        routingListener?.let {
            // The helper is a shared instance, so the listener must be removed or it would keep
            // referring to this destroyed activity.
            BillingClientHelper.getInstance(this).statusListeners.remove(it)
        }
        routingListener = null
        super.onDestroy()
    }

    private fun routeToTarget() {
        if (isPreview) return
        val status = BillingClientHelper.getInstance(this).lastStatus
        val isRu = repository.getSubscriptionStatus() == 1
        val ws = WinbackStore(this)
        // A null status, or a kind not listed here, falls to the else branch.
        var newTarget: PaywallTarget = when (status?.kind) {
            SubscriptionKind.ACTIVE,
            SubscriptionKind.CANCELLED_ACTIVE,
            SubscriptionKind.PENDING,
            SubscriptionKind.ON_HOLD -> {
                // An active state clears the winback start, so a later expiry opens a fresh
                // window.
                if (ws.prefs.contains("winbackStartedAt")) {
                    ws.prefs.edit()
                        .remove("winbackStartedAt")
                        .apply()
                }
                PaywallTarget.MANAGE
            }

            SubscriptionKind.NEW -> PaywallTarget.TRIAL

            SubscriptionKind.LAPSED -> {
                // Zero means the winback offer was never used.
                val usedAt = ws.prefs.getLong("winbackUsedAt", 0L)
                // Winback offer is used at most once per 365 days.
                if (usedAt != 0L && (ws.currentServerTime() - usedAt) <= 31_536_000_000L) {
                    PaywallTarget.FULL
                } else {
                    val helper = BillingClientHelper.getInstance(this)
                    // Winback needs at least one of these products to be known to the helper.
                    val winbackAvailable = listOf(R.string.paywall_plan_old, R.string.paywall_season_pass)
                        .any { helper.getProductDetails(getString(it)) != null }
                    if (!winbackAvailable) {
                        PaywallTarget.FULL
                    } else {
                        val prefs = ws.prefs
                        if (prefs.getLong("winbackStartedAt", 0L) == 0L) {
                            com.valtavo.lib.CallbackDispatcher.saveLong(
                                prefs,
                                "winbackStartedAt",
                                ws.currentServerTime()
                            )
                        }
                        val now = ws.currentServerTime()
                        // Read back after the call above. If it is still 0, inWindow is now < 0,
                        // which is false, so FULL is chosen. With started = T, now = T + 47h gives
                        // WINBACK and T + 48h gives FULL.
                        val started = prefs.getLong("winbackStartedAt", 0L)
                        // The winback window lasts 48 hours from its start.
                        val inWindow = now < (if (started != 0L) started + 172_800_000L else 0L)
                        if (inWindow) PaywallTarget.WINBACK else PaywallTarget.FULL
                    }
                }
            }

            else -> if (isRu) PaywallTarget.MANAGE else PaywallTarget.TRIAL
        }
        val already = supportFragmentManager.findFragmentById(R.id.fragment_container) != null
        // Skips the swap when that target is already shown, so repeated status callbacks don't
        // rebuild the fragment.
        if (newTarget == target && already) return
        target = newTarget

        val fragment: Fragment = when (newTarget) {
            PaywallTarget.TRIAL -> PaywallFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("mode", PaywallMode.TRIAL); putBoolean("preview", false)
                }
            }

            PaywallTarget.MANAGE -> ProManageFragment().apply {
                arguments = Bundle().apply { putString("preview", null) }
            }

            PaywallTarget.FULL -> ProOffersFragment.newInstance(
                PaywallMode.FULL, false
            )

            PaywallTarget.WINBACK -> ProOffersFragment.newInstance(
                PaywallMode.WINBACK, false
            )
        }
        // Applied at once, so the next route's findFragmentById already sees this fragment; also
        // while stopped, after the state was saved, since a status change can arrive then.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commitNowAllowingStateLoss()
    }

    companion object {
        @JvmField
        val managePreviewKeys = setOf(
            "S4", "S4Y", "S4C", "S4CY",
            "PENDING", "HOLD", "S4OLD", "S4COLD", "S4WAIT"
        )

        @JvmStatic
        @JvmOverloads
        fun start(context: Context) {
            // No extras are needed; the activity picks its screen from the billing status.
            context.startActivity(Intent(context, PaywallActivity::class.java))
        }
    }
}
