/*
 * Hosts the app's screens in one fragment container: drawer clicks, server picks and notification
 * actions all end in showScreen, which clears the back stack, swaps the fragment, sets the title
 * and activates one drawer item. Launch and new intents pass through handleIntent, which stores an
 * action in the preferences for the dashboard to read and hands activation codes to the injected
 * presenter. The presenter answers through the NavigationView methods here, such as the loading
 * spinner, toasts and the code dialog. While alive, the activity is registered in
 * App.navigationActivity, and it also reaches emergency mode and the VPN status service.
 */
package com.valtavo.lib.feature.naviagation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.pojo.CodeActivationResponse
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.data.pojo.Status
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.feature.dashboard.DashboardFragment
import com.valtavo.lib.feature.removead.RemoveAdFragment
import com.valtavo.lib.feature.serverlist.ServerListFragment
import com.valtavo.lib.feature.settings.SettingFragment
import com.valtavo.lib.feature.vpndiagnostics.VpnDiagnosticsFragment
import com.valtavo.lib.util.LocaleHelper
import com.google.gson.Gson
import com.valtavo.lib.status.VpnStatusService
import com.valtavo.lib.troubleshooting.EmergencyMode
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject

/**
 * Main screen: a drawer (dashboard, server list, settings, VPN diagnostics, remove ads), a
 * toolbar with the screen title and the fragment container R.id.container. A fresh start shows
 * the app open ad to free users (NavigationRunnable kind 1) and then the dashboard.
 */
class NavigationActivity : AppCompatActivity(), View.OnClickListener,
    DashboardFragment.OnFragmentInteractionListener, NavigationView, HasSupportFragmentInjector {

    /**
     * Filled by AndroidInjection.inject at the start of onCreate and null before it, which is why
     * the code uses them with !!.
     */
    @Inject @JvmField var settingPreferences: SettingPreferences? = null
    @Inject @JvmField var repository: Repository? = null
    @Inject @JvmField var presenter: NavigationPresenter? = null
    @Inject @JvmField var fragmentInjector: DispatchingAndroidInjector<Fragment>? = null

    lateinit var drawerLayout: DrawerLayout
    lateinit var titleView: TextView
    lateinit var menuButton: TextView
    lateinit var dashboardItem: View
    lateinit var serverListNavItem: View
    /**
     * The drawer item shown as active, or null before the first screen; selectNavItem turns it off
     * before activating the next one, so at most one item is highlighted.
     */
    @JvmField var selectedNavItem: View? = null
    /** Set by ProRewardListener when the rewarded ad of the PRO dialog grants its reward. */
    @JvmField var rewardEarned = false
    @JvmField var emergencyMode: EmergencyMode? = null

    /** The settings' English interface (key_eng), which the switch applies by recreating this screen. */
    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate and before injection, so the preferences are built here
        // directly; if reading them throws, the context is left unchanged.
        val useEnglish = try {
            SettingPreferences(newBase, Gson()).prefs.getBoolean("key_eng", false)
        } catch (e: Exception) {
            false
        }
        super.attachBaseContext(if (useEnglish) LocaleHelper.applyEnglish(newBase) else newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate because fragments restored there may already ask
        // supportFragmentInjector for the injector.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        drawerLayout = findViewById(R.id.drawerLayout)
        titleView = findViewById(R.id.titleView)
        menuButton = findViewById(R.id.menuButton)
        dashboardItem = findViewById(R.id.navDashboard)
        serverListNavItem = findViewById(R.id.navServerList)
        // The five drawer items share one listener type, and onClick tells them apart by view id.
        for (id in intArrayOf(R.id.navDashboard, R.id.navServerList, R.id.navSettings, R.id.navDiagnostics, R.id.navRemoveAds)) {
            findViewById<View>(id).setOnClickListener(ActionClickListener(this, 6))
        }
        setBackNavigationMode(false)
        presenter!!.attachView(this)
        App.navigationActivity = this
        // Follows the Shadowsocks service, so an emergency mode the splash started is seen running
        // here and the dashboard and diagnostics stop it as they do.
        emergencyMode = EmergencyMode(this, null, null).also { it.controller.bindActivity(this) }
        handleIntent(intent)
        // After a recreation the FragmentManager restores the shown fragment itself, so a new
        // screen is chosen only on a fresh start.
        if (savedInstanceState == null) {
            if (shouldShowAppOpenAd()) {
                // The ad is posted so that it starts after onCreate has returned.
                Handler(Looper.getMainLooper()).post(NavigationRunnable(1, this, null))
            } else {
                restoreLastScreen()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes getIntent return the newest intent, not the one that first launched the
        // activity.
        setIntent(intent)
        handleIntent(intent)
        // A notification action is read by a new dashboard (key_action).
        if (intent.action != null) openMainScreen()
    }

    override fun onDestroy() {
        presenter!!.detachView()
        // The field is cleared only if it still points here, so a newer instance that already
        // registered itself stays registered.
        if (App.navigationActivity === this) App.navigationActivity = null
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // The splash hands on its launch action (a shortcut's) as the "action" extra.
        val action = intent.action ?: intent.getStringExtra("action")
        // The intent's own action wins over the extra. For example, "action_refresh_timer_5" is
        // saved as "reconnect", any other action is saved unchanged, and with neither an action
        // nor the extra nothing is saved.
        if (action == "action_connect_last_notification") {
            settingPreferences!!.saveAction("last")
            // The dashboard's "last" shortcut connects only while a connect is pending.
            App.pendingConnect = true
        } else if (action != null && action.startsWith("action_refresh_timer")) {
            settingPreferences!!.saveAction("reconnect")
        } else if (action != null) {
            settingPreferences!!.saveAction(action)
        }
        val code = intent.getStringExtra("code")
        // A missing or empty "code" extra starts no activation.
        if (!code.isNullOrEmpty()) presenter!!.activateCode(code)
        if (intent.getBooleanExtra("open_code_activation", false)) presenter!!.openCodeActivation()
    }

    override fun supportFragmentInjector(): AndroidInjector<Fragment> = fragmentInjector!!

    /** Drawer items (ActionClickListener kind 6). */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.navDashboard -> openMainScreen()
            R.id.navServerList -> openServerSelection()
            R.id.navSettings -> openSettings()
            R.id.navDiagnostics -> showScreen(VpnDiagnosticsFragment(), R.string.title_diagnostics, v)
            R.id.navRemoveAds -> onActionButtonClick()
        }
        // Runs after every click, including ids that match no branch.
        closeDrawer()
    }

    fun onActionButtonClick() {
        showScreen(RemoveAdFragment(), R.string.title_remove_ads, findViewById(R.id.navRemoveAds))
    }

    private fun showScreen(fragment: Fragment, title: Int, item: View) {
        showFragment(fragment)
        titleView.setText(title)
        selectNavItem(item)
    }

    fun showFragment(fragment: Fragment) {
        // Sub-screens (speed test, WebRTC, GPS mock) sit on the back stack over their screen.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // commitAllowingStateLoss lets a swap requested after onSaveInstanceState, for example
        // from a posted runnable or an ad callback, go through instead of throwing; the change can
        // be lost if the activity is later restored.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
    }

    fun replaceFragment(fragment: Fragment) = showFragment(fragment)

    fun selectNavItem(item: View) {
        // The safe call covers the first screen, when nothing is selected yet.
        selectedNavItem?.isActivated = false
        item.isActivated = true
        selectedNavItem = item
    }

    fun restoreLastScreen() = openMainScreen()

    fun openMainScreen() = showScreen(DashboardFragment(), R.string.title_dashboard, dashboardItem)

    fun closeCurrentScreen() = openMainScreen()

    fun openSettings() = showScreen(SettingFragment(), R.string.title_settings, findViewById(R.id.navSettings))

    override fun openServerSelection() = showScreen(ServerListFragment(), R.string.title_server_list, serverListNavItem)

    override fun onDisconnectRequested() {}

    fun onFragmentViewCreated() {}

    fun refreshState(active: Boolean) {}

    fun closeDrawer() = drawerLayout.closeDrawer(GravityCompat.START)

    /** Back arrow (ActionClickListener kind 1, pops the sub-screen) or drawer menu (kind 0). */
    fun setBackNavigationMode(isBackNavigationMode: Boolean) {
        menuButton.setText(if (isBackNavigationMode) R.string.nav_back else R.string.nav_menu)
        // A new listener replaces the previous one, so the button always matches the current mode.
        menuButton.setOnClickListener(ActionClickListener(this, if (isBackNavigationMode) 1 else 0))
    }

    /** A free server, or any server for a PRO user, is selected; otherwise the PRO dialog opens. */
    fun selectServer(server: Server?) {
        if (server == null) return
        // Example: a server whose status is not FREE while getSubscriptionStatus returns 0 opens
        // the dialog and keeps the current selection. Status 0 is the same value
        // shouldShowAppOpenAd treats as a free user.
        if (server.status != Status.FREE && repository!!.getSubscriptionStatus() == 0) {
            ProServerDialog(this, server).show()
            return
        }
        // The selection is stored app-wide before the new dashboard is built, and the IP is also
        // passed as its argument_server_ip.
        App.selectedServerIp = server.ip
        App.serverSelected = true
        App.selectedServer = server
        val fragment = DashboardFragment()
        fragment.arguments = Bundle().apply { putString("argument_server_ip", server.ip) }
        showScreen(fragment, R.string.title_dashboard, dashboardItem)
    }

    /**
     * Returns false while emergencyMode or its controller is null.
     */
    fun isEmergencyRunning(): Boolean = emergencyMode?.controller?.isRunning() == true

    fun isEmergencyModeActive(): Boolean = emergencyMode?.state?.isActive() == true

    /** Brings the emergency-mode VPN back after diagnostics stopped it. */
    fun launchVpnIfNeeded() {
        val mode = emergencyMode ?: return
        // The mode is reset before it is restarted.
        mode.reset()
        mode.restart(this)
    }

    fun isConnected(): Boolean = App.vpnConnected

    fun toggleVpnService(enabled: Boolean) {
        val intent = Intent(this, VpnStatusService::class.java)
        // ContextCompat uses startForegroundService on API 26 and above and startService below.
        if (enabled) ContextCompat.startForegroundService(this, intent) else stopService(intent)
    }

    /** The user is busy in settings: the next app open ad is skipped. */
    fun markOnboardingDone() = settingPreferences!!.setSkipAppOpen(true)

    fun shouldShowAppOpenAd(): Boolean {
        val preferences = settingPreferences!!
        // The skip flag works once. After markOnboardingDone, the next fresh start clears the flag
        // and shows no ad, and the start after that shows the ad again if the status is still 0.
        if (preferences.prefs.getBoolean("key_skip_app_open", false)) {
            preferences.setSkipAppOpen(false)
            return false
        }
        return repository!!.getSubscriptionStatus() == 0
    }

    override fun setLoading(loading: Boolean) {
        // The progress view is removed from layout with GONE, not INVISIBLE.
        findViewById<View>(R.id.progress).visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onCodeActivated(response: CodeActivationResponse) {
        Toast.makeText(this, R.string.code_activated, Toast.LENGTH_LONG).show()
    }

    override fun onActivationRetry() {
        Toast.makeText(this, R.string.code_activation_retry, Toast.LENGTH_SHORT).show()
    }

    override fun onActivationError(error: Throwable) {
        Toast.makeText(this, R.string.code_activation_error, Toast.LENGTH_LONG).show()
    }

    override fun showServersCount(count: Int?) {
        Toast.makeText(this, getString(R.string.pro_servers_count, count), Toast.LENGTH_LONG).show()
    }

    override fun showCodeActivation() {
        val input = EditText(this)
        AlertDialog.Builder(this).setTitle(R.string.code_activation_title).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val code = input.text.toString().trim()
                // The text is trimmed first, so a code of only spaces shows the empty-code toast
                // and sends no request.
                if (code.isEmpty()) {
                    Toast.makeText(this, R.string.code_empty, Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog closes when OK is pressed whether or not a request is sent, so an
                    // empty entry needs a new dialog.
                    presenter!!.activateCode(code)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
