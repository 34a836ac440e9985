/*
 * Settings screen that acts as the view of SettingPresenter. The presenter is attached in
 * onViewCreated and detached in onDestroyView, and in between it pushes state through the show and
 * set methods here. onCreateView looks up the views, leaving some fields null on TV or outside
 * portrait. onViewCreated routes user events to SettingSwitchListener and SettingClickListener,
 * which take this fragment and a code that tells the events apart. Theme, nearby sharing,
 * Always-on VPN and battery optimization are read straight from preferences or the system instead
 * of through the presenter, and because setting isChecked in code fires any attached
 * checked-change listener, several methods order or swap listeners around those writes.
 */
package com.valtavo.lib.feature.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.base.R
import com.google.gson.Gson
import com.valtavo.lib.App
import com.valtavo.lib.NearbyAPIHelper
import com.valtavo.lib.Preferences
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.serverlist.ServerListFragment
import com.valtavo.lib.injection.qualifier.ActivityContext
import javax.inject.Inject

class SettingFragment : BaseFragment(), SettingView, View.OnClickListener {

    var serversLayout: LinearLayout? = null
    var generalLayout: View? = null
    var privacyButton: View? = null
    var serverNameTextView: TextView? = null
    lateinit var proxyHeader: TextView
    var startVpnCheckBox: CheckBox? = null
    var engModeCheckBox: CheckBox? = null
    var disconnectNotifyCheckBox: CheckBox? = null
    var sortByPingCheckBox: CheckBox? = null
    var groupByCountryCheckBox: CheckBox? = null
    var pushAlwaysCheckBox: CheckBox? = null
    @JvmField var modeZeroSwitch: SwitchCompat? = null
    @JvmField var modeTwoSwitch: SwitchCompat? = null
    @JvmField var modeOneSwitch: SwitchCompat? = null
    @JvmField var nearby: RadioButton? = null
    var alwaysOnVPN: CheckBox? = null
    var nearbyLayout: LinearLayout? = null
    var batteryOptimization: RadioButton? = null
    var suportOptimization: RadioButton? = null
    var themeGroup: RadioGroup? = null
    var autoTheme: RadioButton? = null
    @JvmField var minClientsServerRadio: RadioButton? = null
    @JvmField var pingServerRadio: RadioButton? = null
    @JvmField var modeZero: RadioButton? = null
    @JvmField var modeOne: RadioButton? = null
    @JvmField var modeTwo: RadioButton? = null
    /**
     * Survives view recreation because the fragment outlives its view, so onViewCreated creates
     * the helper only once.
     */
    @JvmField var mNearbyAPIHelper: NearbyAPIHelper? = null

    @Inject
    lateinit var presenter: SettingPresenter

    @field:ActivityContext
    @Inject
    lateinit var activityContext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(com.valtavo.lib.R.layout.fragment_setting, container, false)

        // The as casts throw if a view is missing from the inflated layout, so each unguarded id
        // must exist in every layout variant.
        this.serverNameTextView = view.findViewById(com.valtavo.lib.R.id.tv_server_name_right) as TextView
        this.proxyHeader = view.findViewById(com.valtavo.lib.R.id.proxy) as TextView
        this.startVpnCheckBox = view.findViewById(com.valtavo.lib.R.id.tethering) as CheckBox
        this.pingServerRadio = view.findViewById(2131427878) as RadioButton
        this.minClientsServerRadio = view.findViewById(2131427875) as RadioButton
        this.disconnectNotifyCheckBox = view.findViewById(com.valtavo.lib.R.id.filtering) as CheckBox
        this.sortByPingCheckBox = view.findViewById(com.valtavo.lib.R.id.profiling) as CheckBox
        this.groupByCountryCheckBox = view.findViewById(com.valtavo.lib.R.id.startOnBoot) as CheckBox
        this.engModeCheckBox = view.findViewById(com.valtavo.lib.R.id.auto_connect) as CheckBox
        // pushAlwaysCheckBox and batteryOptimization stay null on TV, so code using them must use safe
        // calls.
        if (!App.isTelevision()) {
            this.pushAlwaysCheckBox = view.findViewById(com.valtavo.lib.R.id.secureDns) as CheckBox
        }

        if (!App.isTelevision()) {
            this.batteryOptimization = view.findViewById(com.valtavo.lib.R.id.batteryOptimization) as RadioButton
        }
        this.suportOptimization = view.findViewById(com.valtavo.lib.R.id.suportOptimization) as RadioButton

        this.themeGroup = view.findViewById(com.valtavo.lib.R.id.theme_group) as RadioGroup
        // R here is the imported com.google.android.gms.base.R, so the unqualified R.id.auto,
        // R.id.light and R.id.dark resolve to that class, while the app's own ids are written
        // fully qualified.
        this.autoTheme = view.findViewById(R.id.auto) as RadioButton
        this.modeOne = view.findViewById(com.valtavo.lib.R.id.modeOne) as RadioButton
        this.modeZero = view.findViewById(com.valtavo.lib.R.id.modeZero) as RadioButton
        this.modeTwo = view.findViewById(com.valtavo.lib.R.id.modeTwo) as RadioButton

        // The mode switches exist only on phones in portrait. Elsewhere they stay null and
        // showSelectedProtocol skips them.
        if (!App.isTelevision() && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.modeZeroSwitch = view.findViewById(com.valtavo.lib.R.id.modeZeroSwitch) as SwitchCompat
            this.modeOneSwitch = view.findViewById(com.valtavo.lib.R.id.modeOneSwitch) as SwitchCompat
            this.modeTwoSwitch = view.findViewById(com.valtavo.lib.R.id.modeTwoSwitch) as SwitchCompat
        }

        this.serversLayout = view.findViewById(com.valtavo.lib.R.id.servers) as LinearLayout
        this.generalLayout = view.findViewById(com.valtavo.lib.R.id.general)

        // Privacy options button, shown only when consent is required
        this.privacyButton = view.findViewById(com.valtavo.lib.R.id.button_privacy_options)
        // Looked up without a cast, so layouts without this button are allowed; clicks go to the
        // shared listener with code 4.
        if (privacyButton != null) {
            if (GoogleMobileAdsConsentManager.isConsentRequired()) {
                privacyButton!!.visibility = View.VISIBLE
                privacyButton!!.setOnClickListener(SettingClickListener(this, 4))
            } else {
                privacyButton!!.visibility = View.GONE
            }
        }

        this.alwaysOnVPN = view.findViewById(com.valtavo.lib.R.id.alwaysOnVPN) as CheckBox
        this.nearby = view.findViewById(com.valtavo.lib.R.id.nearby) as RadioButton
        this.nearbyLayout = view.findViewById(com.valtavo.lib.R.id.nearby_layout) as LinearLayout

        // The servers row uses the shared click listener with code 5, not this fragment's onClick.
        this.serversLayout!!.setOnClickListener(SettingClickListener(this, 5))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // attachView runs before the listeners below are attached, so any state the presenter
        // pushes during the attach itself does not reach them.
        this.presenter.attachView(this)

        this.engModeCheckBox!!.setOnCheckedChangeListener(SettingSwitchListener(this, 0))
        this.startVpnCheckBox!!.setOnCheckedChangeListener(SettingSwitchListener(this, 1))
        this.pingServerRadio!!.setOnCheckedChangeListener(SettingSwitchListener(this, 2))
        this.minClientsServerRadio!!.setOnClickListener(SettingClickListener(this, 1))
        this.disconnectNotifyCheckBox!!.setOnCheckedChangeListener(SettingSwitchListener(this, 3))
        this.sortByPingCheckBox!!.setOnCheckedChangeListener(SettingSwitchListener(this, 4))
        this.groupByCountryCheckBox!!.setOnCheckedChangeListener(SettingSwitchListener(this, 5))
        // The safe call means that on TV no listener is attached.
        this.pushAlwaysCheckBox?.setOnCheckedChangeListener(SettingSwitchListener(this, 6))

        this.batteryOptimization?.setOnClickListener(SettingClickListener(this, 2))
        this.suportOptimization?.setOnClickListener(SettingClickListener(this, 3))
        // Each mode radio has both a checked-change listener and a click listener; checking it
        // from code, as showSelectedProtocol does, fires only the checked-change listener, while a
        // tap fires both.
        this.modeZero!!.setOnCheckedChangeListener(SettingSwitchListener(this, 7))
        this.modeZero!!.setOnClickListener(SettingClickListener(this, 6))
        this.modeTwo!!.setOnCheckedChangeListener(SettingSwitchListener(this, 9))
        this.modeTwo!!.setOnClickListener(SettingClickListener(this, 7))
        this.modeOne!!.setOnCheckedChangeListener(SettingSwitchListener(this, 10))
        this.modeOne!!.setOnClickListener(SettingClickListener(this, 8))


        val settings = Preferences(activityContext)
        // Nearby sharing is offered only off TV and only when a nearby key is stored; otherwise
        // the section is hidden and its radio gets no listener.
        if (!App.isTelevision() && !settings.getNearbyKey().isEmpty()) {
            if (mNearbyAPIHelper == null) {
                mNearbyAPIHelper = NearbyAPIHelper(requireActivity(), settings.getNearbyOptions(), null)
            }
            // Replaced on every view creation so the callback writes to the current nearby radio.
            mNearbyAPIHelper!!.statusListener = NearbyAPIHelper.Listener { advertising -> nearby?.isChecked = advertising }
            nearbyLayout!!.visibility = View.VISIBLE
            this.nearby!!.setOnCheckedChangeListener(SettingSwitchListener(this, 11))
        } else if (nearbyLayout != null) {
            nearbyLayout!!.visibility = View.GONE
        }

        // The automatic theme option is offered only on API 29 and above.
        this.autoTheme!!.visibility = if (Build.VERSION.SDK_INT >= 29) View.VISIBLE else View.GONE

        val settingPreferences = SettingPreferences(activity, Gson())
        // Example: a stored 0 on API 28 hides auto, so light is checked; values other than 0, 1
        // and 2 leave the group unchecked.
        when (settingPreferences.prefs.getInt("key_theme", 0)) {
            0 -> if (this.autoTheme!!.visibility == View.VISIBLE) {
                themeGroup!!.check(R.id.auto)
            } else {
                themeGroup!!.check(R.id.light)
            }
            1 -> themeGroup!!.check(R.id.light)
            2 -> themeGroup!!.check(R.id.dark)
        }

        // Attached after the initial check so that restoring the stored theme does not fire the
        // listener.
        themeGroup!!.setOnCheckedChangeListener(ThemeRadioListener(this, settingPreferences))

        generalLayout?.setOnClickListener(SettingClickListener(this, 0))
    }

    override fun onResume() {
        super.onResume()
        // Bind Always-on VPN checkbox and attach listener
        this.bindAlwaysOnVpn()
        // Read again on every resume, so the radio reflects a change made in system settings while
        // the user was away.
        if (!App.isTelevision() && batteryOptimization != null) {
            val context = requireContext()
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            batteryOptimization!!.isChecked = pm.isIgnoringBatteryOptimizations(context.packageName)
        }
    }

    /**
     * Checks the box when the package the system reports as the always-on VPN app is this app.
     */
    fun bindAlwaysOnVpn() {
        try {
            val cr = this.activity!!.getContentResolver()
            val isAlwaysOn = activityContext.packageName == Settings.Secure.getString(
                cr,
                "always_on_vpn_app"
            )
            // A no-op listener is swapped in while the box is set from code, so restoring the
            // state does not trigger code 8; the real listener is attached again after the try,
            // even when reading the setting failed.
            alwaysOnVPN!!.setOnCheckedChangeListener(NoOpCheckedListener())
            alwaysOnVPN!!.isChecked = isAlwaysOn
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        alwaysOnVPN!!.setOnCheckedChangeListener(SettingSwitchListener(this, 8))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detached after the view is gone; the presenter should not call the view methods after
        // this.
        this.presenter.detachView()
    }

    override fun onClick(v: View) {
        // Only the servers view is handled; clicks from any other view are ignored.
        if (v.id == com.valtavo.lib.R.id.servers) {
            this.presenter.onServersClick()
        }
    }

    override fun showServersError() {
    }

    override fun updateTextColors(isDark: Boolean) {
        serverNameTextView!!.setTextColor(
            resources.getColor(if (isDark) 2131099773 else 2131099720)
        )
        proxyHeader.setTextColor(
            resources.getColor(if (isDark) 2131099719 else 2131099720)
        )

        // Dark colors clear both server-choice radios.
        if (isDark) {
            // The radios are cleared only for dark; passing false changes the colors and leaves
            // the radios as they are.
            pingServerRadio!!.isChecked = false
            minClientsServerRadio!!.isChecked = false
        }
    }

    override fun showServer(server: Server) {
        serverNameTextView!!.text = server.name
    }

    override fun openServerList() {
        val activity = activity
        if (activity != null) {
            // Throws ClassCastException if the host is not a NavigationActivity; with no activity
            // attached the call does nothing.
            val navigationActivity = activity as NavigationActivity
            val serverListFragment = ServerListFragment()
            // Set before the fragment is shown, so the flag is in place when the list fragment
            // starts.
            serverListFragment.fromSettings = true
            navigationActivity.replaceFragment(serverListFragment)
            navigationActivity.titleView.setText(com.valtavo.lib.R.string.title_server_list)
            navigationActivity.selectNavItem(navigationActivity.serverListNavItem)
            App.currentProfileName = "SERVER_LIST"
        }
    }

    override fun setPushAlwaysChecked(isChecked: Boolean) {
        // Starts or stops the VPN service through the host; with no activity only the checkbox is
        // updated.
        if (activity != null) {
            (activity as NavigationActivity).toggleVpnService(isChecked)
        }
        // The push-always box, absent on TV, mirrors the stored state.
        this.pushAlwaysCheckBox?.isChecked = isChecked
    }

    override fun setEngModeChecked(isChecked: Boolean) {
        this.engModeCheckBox!!.isChecked = isChecked
    }

    override fun setStartVpnChecked(isChecked: Boolean) {
        this.startVpnCheckBox!!.isChecked = isChecked
    }

    override fun setDisconnectNotifyChecked(isChecked: Boolean) {
        this.disconnectNotifyCheckBox!!.isChecked = isChecked
    }

    override fun setSortByPingChecked(isChecked: Boolean) {
        this.sortByPingCheckBox!!.isChecked = isChecked
    }

    override fun setGroupByCountryChecked(isChecked: Boolean) {
        this.groupByCountryCheckBox!!.isChecked = isChecked
    }

    /**
     * Unchecking leaves the text colors as they were; only checking resets them through
     * updateTextColors(false).
     */
    override fun setFindMinClientsServerChecked(isChecked: Boolean) {
        this.minClientsServerRadio!!.isChecked = isChecked
        if (isChecked) {
            updateTextColors(false)
        }
    }

    override fun setPingServerChecked(isChecked: Boolean) {
        this.pingServerRadio!!.isChecked = isChecked
        if (isChecked) {
            // This passes false, so the text colors are the light ones when ping-server is
            // checked.
            updateTextColors(false)
        }
    }

    override fun setProtocolVisibilities(openVpn: Boolean, shadowsocks: Boolean, wireGuard: Boolean) {
        // Example: (true, false, true) hides modeOne and modeOneLayout, while the other two stay
        // visible.
        this.modeZero!!.visibility = if (openVpn) View.VISIBLE else View.GONE
        this.modeOne!!.visibility = if (shadowsocks) View.VISIBLE else View.GONE
        this.modeTwo!!.visibility = if (wireGuard) View.VISIBLE else View.GONE
        // A failure here, such as view being null after onDestroyView or a layout id that is
        // absent, is caught after the radio visibilities have already been set.
        try {
            view!!.findViewById<View>(com.valtavo.lib.R.id.modeZeroLayout).visibility =
                if (openVpn) View.VISIBLE else View.GONE
            view!!.findViewById<View>(com.valtavo.lib.R.id.modeOneLayout).visibility =
                if (shadowsocks) View.VISIBLE else View.GONE
            view!!.findViewById<View>(com.valtavo.lib.R.id.modeTwoLayout).visibility =
                if (wireGuard) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showSelectedProtocol(protocol: Int) {
        // Codes 0, 1 and 2 select modeZero, modeOne and modeTwo, and any other code changes
        // nothing; each write fires that radio's checked-change listener, code 7, 10 or 9.
        if (protocol == 0) {
            modeZero!!.isChecked = true
            modeZeroSwitch?.apply { isChecked = true }
        } else if (protocol == 1) {
            modeOne!!.isChecked = true
            modeOneSwitch?.apply { isChecked = true }
        } else if (protocol == 2) {
            modeTwo!!.isChecked = true
            modeTwoSwitch?.apply { isChecked = true }
        }
    }
}
