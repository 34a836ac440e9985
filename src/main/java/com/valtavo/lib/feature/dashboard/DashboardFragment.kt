/*
 * Drives the VPN dashboard screen for three tunnel back ends: OpenVPN through a bound
 * IOpenVPNAPIService, Shadowsocks through ShadowsocksConnection, and WireGuard through
 * WireGuardVpnService started as a foreground service. Configs arrive from DashboardPresenter in
 * onConfigReceived. They are decoded when needed and dispatched by the saved protocol index 0, 1
 * or 2. Each back end reports state through its own callback (openVpnStatusCallback with
 * handleVpnLevel, stateChanged, onWireGuardStateChanged), and all of these end in
 * setConnectingState and setConnectedState to redraw the UI. Session time arrives through timeTick
 * and updateTimer, drives the circular timer and is saved to preferences so the next start can
 * resume it. onStart binds OpenVPN and onStop unbinds it, onResume attaches the presenter and
 * onPause detaches it, and ads load only for users whose repository type is not 1.
 */
package com.valtavo.lib.feature.dashboard

import ads_mobile_sdk.RewardAndRestartListener
import ads_mobile_sdk.ProtocolSelectTask
import ads_mobile_sdk.IpCheckRequestTask
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.StartService
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.valtavo.lib.App
import com.valtavo.lib.Preferences
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.VpnStatusProvider
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.data.pojo.Status
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.dialog.CloseAppDialog
import com.valtavo.lib.dialog.ErrorAppDialog
import com.valtavo.lib.dialog.ErrorProDialog
import com.valtavo.lib.dialog.UnofficialDialog
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.DismissClickListener
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.splash.SplashActivity
import com.valtavo.lib.injection.qualifier.ActivityContext
import com.valtavo.lib.pem.PemGenerationException
import com.valtavo.lib.pem.PemHeader
import com.valtavo.lib.util.AdsLogger
import com.valtavo.lib.util.ConfigUtils
import com.valtavo.lib.util.DateUtils
import com.valtavo.lib.util.ReserveHelper
import com.valtavo.lib.util.SharedPrefs
import com.valtavo.lib.util.SignalUtils
import com.valtavo.lib.view.CircleTimerView
import com.wg.DisconnectReceiver
import com.wg.VpnStatusCallback
import com.wg.WireGuardVpnService
import com.wireguard.android.backend.Tunnel
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import me.drakeet.support.toast.ToastCompat
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implements DashboardView for the presenter and is also the click listener, the Shadowsocks
 * connection callback and the WireGuard status callback, so every back-end event lands on this one
 * instance and shares its fields.
 */
class DashboardFragment : BaseFragment(), DashboardView, View.OnClickListener, ShadowsocksConnection.Callback,
    VpnStatusCallback {
    // views
    var timerLabelView: View? = null
    var powerIcon: ImageView? = null
    var connectedIndicator: View? = null
    var statusHint: View? = null
    var circleTimer: CircleTimerView? = null
    var statusIcon: ImageView? = null
    var refreshButton: View? = null
    @JvmField
    var bannerAdView: AdView? = null
    var bannerAdSize: AdSize? = null
    var bannerContainer: FrameLayout? = null
    var serverBannerButton: View? = null
    var statusText: TextView? = null
    /**
     * Set by setPendingMessage; when non-empty it is formatted into the connecting_to_ip message
     * once a connection comes up, and when null or empty that message is skipped.
     */
    var pendingServerName: String? = null
    /**
     * The running dot animation from startCountdownAnimation; null when none runs, which is the
     * condition cancelCountdown checks before doing anything.
     */
    var countdownTimer: CountDownTimer? = null
    /**
     * True between onPause and onResume; updateTimer keeps updating the text but skips redrawing
     * the circle angle while it is set.
     */
    var paused = false
    var rewardedCallback: DashboardRewardListener? = null
    /**
     * Decoded config waiting for a consent result: OpenVPN reads it for request code 2 and
     * WireGuard for 145. Both disconnect paths set it back to null, so a consent result that
     * arrives later cannot start a tunnel.
     */
    var pendingConfig: String? = null
    var listener: OnFragmentInteractionListener? = null

    @Inject
    lateinit var presenter: DashboardPresenter

    /**
     * Raised by LEVEL_START and cleared by LEVEL_CONNECTED, so the connecting_to_ip message
     * appears once per OpenVPN start.
     */
    var announceConnection = false

    @Inject
    lateinit var repository: Repository

    @field:ActivityContext
    @Inject
    lateinit var activityContext: Context

    @Inject
    lateinit var settings: SettingPreferences

    var activityResultLauncher: ActivityResultLauncher<Void?>? = null
    var reviewInfo: ReviewInfo? = null
    var shadowsocksService: IShadowsocksService? = null
    var reviewManager: ReviewManager? = null
    /**
     * Counts timeTick calls; every fifth call, starting with the very first, saves the time left.
     */
    @JvmField
    var tickCount = 0L
    var troubleshootButton: View? = null
    var shadowsocksConnection: ShadowsocksConnection? = null
    var flagView: ImageView? = null
    /**
     * Holds the last circle angle drawn by updateTimer, not a time. It is reset to 0 when a
     * session starts or a status arrives, so the next tick always redraws.
     */
    var lastAngle = 0L
    var serverNameText: TextView? = null
    var signalIcon: ImageView? = null
    var disconnectButton: View? = null
    var ctaView: View? = null
    var ipText: TextView? = null
    var timerText: TextView? = null
    var pingProgress: ProgressBar? = null
    var pingButton: View? = null
    var footerView: View? = null
    var loadingProgress: ProgressBar? = null
    var upgradeContainer: ViewGroup? = null
    var serverButton: View? = null
    var proBadge: View? = null
    var subtitleText: TextView? = null
    var addTimeButton: TextView? = null
    var protocolGroup: RadioGroup? = null
    var logText: TextView? = null
    var reconnectButton: View? = null

    /**
     * Length of the connecting dot animation: 60,000 ms at a 300 ms step gives about 200 ticks
     * before onFinish.
     */
    val TIMEOUT_MS = 60000L
    var dotIndex = 0
    var connectingText = ""
    /**
     * Minimum gap between rewarded ads in milliseconds; the addTimeButton handler overwrites it
     * with the config's adsP seconds times 1000 before each check.
     */
    var adsTimeoutMs = 120000
    /**
     * Cleared by onPause and by the rewarded ad's shown event; when still set on resume,
     * showRewardedAd runs again.
     */
    var rewardPending = false
    var rewardReady = false
    var openVpnService: IOpenVPNAPIService? = null

    /**
     * Binding callback for the OpenVPN API service. On connect it asks the service to prepare for
     * this package. A null answer means nothing needs the user, so it goes straight to
     * onActivityResult with request code 7 and RESULT_OK. Otherwise it launches the returned
     * intent under code 7. A RemoteException during prepare ends the attempt with only a stack
     * trace, and a missing activity counts as a null answer.
     */
    val openVpnConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVpnService = IOpenVPNAPIService.Stub.asInterface(service)
            val intent: Intent = try {
                val host = activity
                val prepared = if (host != null) {
                    openVpnService!!.prepare(host.packageName)
                } else {
                    null
                }
                if (prepared == null) {
                    onActivityResult(7, Activity.RESULT_OK, null)
                    return
                }
                prepared
            } catch (ex: RemoteException) {
                ex.printStackTrace()
                return
            }
            try {
                startActivityForResult(intent, 7)
            } catch (ex: Exception) {
            }
        }

        // Clearing the reference makes startOpenVpn and disconnectOpenVpn bind again on their next
        // call.
        override fun onServiceDisconnected(arg0: ComponentName) {
            openVpnService = null
        }
    }

    /**
     * Receives OpenVPN reports. newStatus zeroes lastAngle so the next tick redraws the circle,
     * then posts a DashboardActionRunnable carrying the level to the UI thread; timeTick posts the
     * time left the same way. Both do nothing while the fragment has no activity.
     */
    val openVpnStatusCallback: IOpenVPNStatusCallback = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(
            uuid: String?,
            state: String?,
            message: String?,
            level: String?
        ) {
            lastAngle = 0L
            try {
                activity?.runOnUiThread(DashboardActionRunnable(this@DashboardFragment, level ?: "", 2))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun timeTick(timeLeft: Long) {
            activity?.runOnUiThread(LeftTimeSaver(this@DashboardFragment, timeLeft))
        }
    }

    /**
     * Tracks whether openVpnConnection is bound, so unbindOpenVpnService only calls unbindService
     * when a bind was made and an activity exists.
     */
    var serviceBound = false
    /**
     * In this file only handleVpnLevel posts here, so its removeCallbacksAndMessages(null) cancels
     * only its own pending level tasks.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending emergency retry, because setConnectingState clears it before each
     * new post.
     */
    val emergencyHandler = Handler(Looper.getMainLooper())
    var firstConnection = false
    /**
     * Set by stateChanged when an emergency or diagnostics profile reports Stopping. While set,
     * the next state event is also swallowed, and that event clears the flag again.
     */
    var stoppingFlag = false
    @JvmField
    val timerHandler = Handler(Looper.getMainLooper())
    var reserveHelper: ReserveHelper? = null

    /**
     * Host activity contract. onAttach throws unless the context implements it, and onResume takes
     * it back from activityContext after onDestroyView cleared it.
     */
    interface OnFragmentInteractionListener {
        fun openServerSelection()
        fun onDisconnectRequested()
        // Paywall screens (PaywallActivity, PaywallFragment's continue link); hosts without them
        // do nothing.
        fun openCodeActivation() {}
        fun onPaywallClosed() {}
        fun onContinueClicked() {}
    }

    /**
     * Restarts the Shadowsocks binding by disconnecting and then reconnecting with this fragment
     * as callback; does nothing while detached.
     */
    override fun onBinderDied() {
        val host = activity
        if (host != null) {
            shadowsocksConnection!!.disconnect(host)
            shadowsocksConnection!!.connect(host, this)
        }
    }

    /**
     * When the newly bound service reports state 2, the connected UI is shown at once and a
     * FragmentDelayedTask follows 600 ms later; a RemoteException while reading the state leaves
     * the UI unchanged.
     */
    override fun onServiceConnected(service: IShadowsocksService) {
        shadowsocksService = service
        try {
            if (service.state == 2) {
                setConnectedState(true)
                Handler().postDelayed(FragmentDelayedTask(this, 15), 600)
            }
        } catch (ex: RemoteException) {
            ex.printStackTrace()
            ex.printStackTrace()
        }
    }

    /**
     * Only start = true does anything: primary chooses connect over reconnect, then the timer
     * circle is reset and the active layout shown. Any exception, such as a detached activity,
     * silently skips the remaining steps.
     */
    override fun startConnection(start: Boolean, primary: Boolean) {
        if (start) {
            try {
                if (primary) {
                    presenter.connect()
                } else {
                    presenter.reconnect()
                }
                circleTimer!!.reset()
                setConnectingState(true)
                statusText!!.text = activity!!.resources.getString(R.string.connecting)
            } catch (ignored: Exception) {
            }
        }
    }

    override fun dismissNavigation() {
        try {
            (activity as NavigationActivity).closeDrawer()
        } catch (ex: Exception) {
        }
    }

    /**
     * Requires the view to be inflated; the !! throws before onCreateView has run.
     */
    override fun setProgressVisible(visible: Boolean) {
        loadingProgress!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showSettings() {
        try {
            if (activity != null) {
                (activity as NavigationActivity).openSettings()
            }
        } catch (ex: Exception) {
        }
    }

    override fun onProtocolChanged(index: Int) {
        activity?.runOnUiThread(ProtocolSelectTask(this, index, 3))
    }

    /**
     * Passes the three parts of App.ipInfo to the presenter in the order first, b, second, third.
     * Each part must be a String or the cast throws.
     */
    override fun checkIpAddress(b: Boolean?) {
        val info = App.ipInfo
        presenter.submitLogin(info.first as String, b, info.second as String, info.third as String)
    }

    /**
     * Renders the time left on a six-hour scale. Example: left = 5,025,000 ms gives 1 h, 23 min,
     * 45 s, shown as "1: 23 : 45". The angle is (21,600,000 − 5,025,000) / 60,000 = 276, so the
     * circle advances one degree per elapsed minute. A left of 0 is ignored entirely, and while
     * App.isConnected is false only the circle is reset.
     */
    override fun updateTimer(left: Long) {
        if (left != 0L) {
            // 21,595,000 ms is five seconds short of six hours; a larger value shows the error500
            // message and is still drawn.
            if (left > 21595000L) {
                showMessage(activity, getString(R.string.error500))
            }
            if (App.isConnected) {
                val hours = left / 3_600_000
                val minutes = (left % 3_600_000) / 60_000
                val seconds = (left % 60_000) / 1_000
                val total = TimeUnit.HOURS.toMillis((6L))
                val angle = (total - left) / (total / 360)

                // Zero-pads only minutes and seconds below 10, never hours; for example 2 h 5 min
                // 7 s gives "2: 05 : 07".
                val formatted: String = when {
                    seconds < 10 && minutes < 10 -> "%d: 0%d : 0%d"
                    seconds < 10 -> "%d: %d : 0%d"
                    minutes < 10 -> "%d: 0%d : %d"
                    else -> "%d: %d : %d"
                }
                timerText?.text = String.format(Locale.ENGLISH, formatted, hours, minutes, seconds)

                // Redraws only when the angle changed, is not 0 and the fragment is not paused.
                // App.timerAngle keeps the angle so onCreateView can restore the circle later.
                if (angle != lastAngle && angle != 0L && !paused) {
                    circleTimer?.setStartAngle(angle.toFloat())
                    lastAngle = angle
                    App.timerAngle = angle
                }
            } else {
                circleTimer?.reset()
            }
        }
    }

    override fun showRestartError() {
        super.showDialog(activity, R.string.error)
    }

    override fun openServer(server: Server?) {
        try {
            (activity as NavigationActivity).selectServer(server)
        } catch (ex: Exception) {
        }
    }

    /**
     * Creates a Play review manager and requests the review flow only on non-TV hosts that are a
     * NavigationActivity. Completion goes to DashboardRewardListener and failure to
     * CallbackDispatcher(1). If creation throws, reviewManager keeps its earlier value, null the
     * first time, and no flow is requested.
     */
    override fun requestReview() {
        if (activity != null) {
            try {
                reviewManager = ReviewManagerFactory.create(activity!!)
            } catch (ignored: Exception) {
            }
            if (!App.isTelevision() && activity != null && activity is NavigationActivity) {
                val manager = reviewManager
                if (manager != null) {
                    try {
                        manager.requestReviewFlow().addOnCompleteListener(DashboardRewardListener(this))
                            .addOnFailureListener(CallbackDispatcher(1))
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * On TV the lookup is an OkHttp request run on a new thread, keeping network work off the main
     * thread. Elsewhere a browser view intent is started only if some activity can resolve it.
     */
    override fun openIpCheck() {
        if (App.isTelevision()) {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url("https://api.myip.com/")
                .build()
            Thread(IpCheckRequestTask(this, client, request, 7)).start()
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chkip.info/"))
                if (intent.resolveActivity(activityContext.packageManager) != null) {
                    startActivity(intent)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /** Result of the TV IP check (DashboardTask on the request thread), shown on the UI thread. */
    fun showIpInfo(activity: Activity?, info: String) {
        activity?.runOnUiThread { showMessage(activity, info) }
    }

    override fun trafficUpdated(stats: TrafficStats) {}

    /**
     * Closes the drawer first, even for a null server. The name, the flag image through Glide and
     * the signal icon are then filled; any failure is logged and skips the remaining views.
     */
    override fun showServer(serverPojo: Server?) {
        dismissNavigation()
        serverPojo ?: return
        try {
            serverNameText!!.text = serverPojo.name
            Glide.with(App.instance!!.applicationContext).load(serverPojo.flagUrl).into(flagView!!)
            SignalUtils.setSignal(signalIcon, serverPojo.signal, ConfigUtils.isDarkTheme(activityContext))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun clearStatus() {
        timerText!!.text = ""
    }

    /**
     * Binds to this app's own package with BIND_AUTO_CREATE. The result arrives later in
     * openVpnConnection, so openVpnService is still null right after this returns.
     */
    fun bindOpenVpnService() {
        if (activity != null) {
            val intent = Intent(IOpenVPNAPIService::class.java.name)
            intent.setPackage(activity!!.packageName)
            activity!!.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE)
            serviceBound = true
        }
    }

    /**
     * Stores the first launch time on the first call, so that call compares against the current
     * time. It then passes connectAdsDay − 1 (a value of 3 becomes 2) together with that time to
     * DateUtils.isDaysPassed and returns its answer.
     */
    fun isConnectAdsDue(): Boolean {
        val prefs = Preferences(activityContext).sharedPreferences
        var firstLaunch = prefs.getLong("key_first_launch", 0L)
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            CallbackDispatcher.saveLong(prefs, "key_first_launch", firstLaunch)
        }
        return DateUtils.isDaysPassed(
            SettingPreferences(activityContext, Gson()).getAdSettings()!!.connectAdsDay - 1,
            firstLaunch
        )
    }

    /**
     * The reset dialog needs an activity, but the stored active config is cleared either way.
     */
    override fun clearActiveConfig() {
        if (activity != null) {
            super.showDialog(activity, R.string.reset)
        }
        try {
            SharedPrefs.putString(activityContext, "keyActiveServerConfig", "")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reads the device system locale, not the app's, and also needs an exact package-name match;
     * both must hold, and a detached fragment always gets false.
     */
    fun isUkrainianApp(): Boolean {
        return Resources.getSystem().configuration.locale.language == "uk" && activity != null
                && activity!!.packageName == "vpn.ukraine_example"
    }

    /**
     * Registers for tunnel states first, then keeps conf in pendingConfig. While VpnService still
     * needs user consent, the consent screen is launched under request 145 and this returns;
     * onActivityResult calls back here with pendingConfig once consent is granted. Otherwise the
     * session is reset and WireGuardVpnService is started in the foreground with the name, the
     * config, the excluded apps and the duration.
     */
    fun startWireGuard(conf: String?) {
        WireGuardVpnService.registerCallback(this)

        pendingConfig = conf

        val prepIntent = VpnService.prepare(activityContext)
        if (prepIntent != null) {
            try {
                startActivityForResult(prepIntent, 145)
            } catch (e: Exception) {
            }
            return
        }

        settings.clearWgSessionEnd()

        val intent = Intent(requireContext(), WireGuardVpnService::class.java)
        val serverName = serverNameText!!.text.toString()

        // The current server's name takes priority over whatever the name label shows.
        val server = App.selectedServer
        if (server != null) {
            intent.putExtra("WG_NAME", server.name)
        } else {
            intent.putExtra("WG_NAME", serverName)
        }

        intent.putExtra("WG_CONFIG", conf)
        intent.putExtra("DISALLOWED_APPS", settings.getFilteredApps().apps.toTypedArray())

        // Session length: the saved time left, or the default when it was saved on an earlier day
        var timer = if (settings.getLeftTime() > 3_600_000) settings.getLeftTime()
        else if (isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
        // Example: 5,400,000 ms saved today is used as is, and 3,000,000 ms falls back to one hour
        // (three for isUkrainianApp). Any value saved on an earlier day also falls back.
        if (DateUtils.isDayPassed(settings.prefs.getLong("key_time_save_time", 0L))) {
            timer = if (isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
        }
        // User type 1 always gets -1, which stays -1 in TIMER_DURATION. Other values are converted
        // to seconds, so 5,400,000 ms becomes 5400.
        if (repository.getSubscriptionStatus() == 1) {
            timer = -1
        }
        val duration = if (timer != -1L) timer / 1000 else -1L
        intent.putExtra("TIMER_DURATION", duration)

        ContextCompat.startForegroundService(requireContext(), intent)

        try {
            SharedPrefs.putString(activityContext, "keyActiveServerConfig", conf)
            circleTimer!!.reset()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Shows or hides each protocol radio. On TV the separate labels follow the same flags, and a
     * missing label view is only logged.
     */
    override fun setProtocolVisibility(openVpn: Boolean, shadowsocks: Boolean, wireGuard: Boolean) {
        protocolGroup!!.findViewById<View>(R.id.openVpnRadio).visibility =
            if (openVpn) View.VISIBLE else View.GONE
        protocolGroup!!.findViewById<View>(R.id.shadowsocksRadio).visibility =
            if (shadowsocks) View.VISIBLE else View.GONE
        protocolGroup!!.findViewById<View>(R.id.wireGuardRadio).visibility =
            if (wireGuard) View.VISIBLE else View.GONE
        if (App.isTelevision()) {
            try {
                view!!.findViewById<View>(R.id.openVpnLabel).visibility = if (openVpn) View.VISIBLE else View.GONE
                view!!.findViewById<View>(R.id.shadowsocksLabel).visibility =
                    if (shadowsocks) View.VISIBLE else View.GONE
                view!!.findViewById<View>(R.id.wireGuardLabel).visibility =
                    if (wireGuard) View.VISIBLE else View.GONE
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Turns a config from the presenter into a start or a stop for the saved protocol; connect is
     * true only for start without stop. The protocol is first corrected from live back-end state,
     * and the config is then decoded if encrypted. An empty result tears down all three back ends.
     * Otherwise a running emergency mode is stopped before connecting, and the config goes to
     * OpenVPN, Shadowsocks or WireGuard for protocol 0, 1 or 2.
     */
    override fun onConfigReceived(config: String?, start: Boolean, stop: Boolean) {
        val host = activity
        if (host != null) {
            val preferences = SettingPreferences(host, Gson())
            val connect = start && !stop
            // Decoding below happens only when the loaded config has conf_e == 1; a null config
            // object counts as not encrypted.
            val encrypted = preferences.getAdSettings() != null && preferences.getAdSettings()!!.conf_e == 1
            try {
                // A Shadowsocks service in state 2 whose profile name is not "Emergency mode" fixes
                // the protocol at 1.
                if (!preferences.isOpenVpnSelected()) {
                    val service = shadowsocksService
                    if (service != null && service.state == 2
                        && !Objects.equals(shadowsocksService!!.getProfileName(), "Emergency mode")
                    ) {
                        preferences.setSelectedProtocol(1)
                    }
                }
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
            // Outside Shadowsocks mode, a VpnStatus.mLastLevel that is neither LEVEL_AUTH_FAILED nor
            // LEVEL_NOTCONNECTED sets the protocol to 0.
            if (preferences.isOpenVpnSelected() && VpnStatus.mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED
                && VpnStatus.mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED
            ) {
                preferences.setSelectedProtocol(0)
            }
            val protocol = preferences.getSelectedProtocol()
            var s: String? = config
            // Decoding is skipped in reserve mode and for stops. Example: protocol 2 with a body
            // lacking "[Interface]" goes through PemHeader.decode, while a body that already
            // contains it is used unchanged.
            if (connect && encrypted && !App.reserveMode) {
                // Plain configs are recognised by their protocol marker; anything else is decoded first
                if (protocol == 0 && !config!!.contains("\"config\":")) {
                    s = PemHeader.decode(activityContext, config)
                } else if (protocol == 1 && !config!!.contains("ss:")) {
                    s = PemHeader.decode(activityContext, config)
                } else if (protocol == 2 && !config!!.contains("[Interface]")) {
                    s = PemHeader.decode(activityContext, config)
                }
            }
            // A null or empty result stops every back end, whatever the protocol, clears the
            // stored config and returns.
            if (s == null || s.isEmpty()) {
                disconnectOpenVpn()
                Core.stopService()
                try {
                    SharedPrefs.putString(activityContext, "keyActiveServerConfig", "")
                    circleTimer!!.reset()
                } catch (ignored: Exception) {
                }
                disconnectViaBroadcast()
                return
            }
            // Read before emergency mode is stopped below, so the Shadowsocks start still gets the
            // longer 500 ms delay when emergency mode was running on entry.
            val emergencyRunning = (host as NavigationActivity).isEmergencyRunning()
            if (connect) {
                val navigation = host as NavigationActivity
                val mode = navigation.emergencyMode
                if (mode != null && mode.controller.isRunning()) {
                    navigation.emergencyMode!!.stop()
                }
            }
            when (protocol) {
                // The decoded config is stored both as pendingConfig, which onActivityResult reads
                // for request 2, and as the active config before OpenVPN starts.
                0 -> if (connect) {
                    pendingConfig = s
                    try {
                        SharedPrefs.putString(activityContext, "keyActiveServerConfig", s)
                    } catch (ignored: Exception) {
                    }
                    startOpenVpn()
                } else {
                    disconnectOpenVpn()
                }

                1 -> if (connect) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        DashboardActionRunnable(this, s, 0),
                        if (emergencyRunning) 500L else 100L
                    )
                } else {
                    Core.stopService()
                    try {
                        SharedPrefs.putString(activityContext, "keyActiveServerConfig", "")
                        circleTimer!!.reset()
                    } catch (ignored: Exception) {
                    }
                }

                // The earlier WireGuard service is stopped first and the new config is started 100
                // ms later through a DashboardActionRunnable.
                2 -> if (connect) {
                    val ctx = context
                    if (ctx != null) {
                        ctx.stopService(Intent(ctx, WireGuardVpnService::class.java))
                    }
                    Handler(Looper.getMainLooper()).postDelayed(DashboardActionRunnable(this, s, 1), 100L)
                } else {
                    disconnectViaBroadcast()
                }
            }
        }
    }

    /**
     * Drops pendingConfig, binds if needed and disconnects only through a service that is already
     * connected. Because a fresh bind completes later, a call made while unbound skips the
     * disconnect but still clears the stored config and the circle.
     */
    fun disconnectOpenVpn() {
        pendingConfig = null
        if (openVpnService == null) {
            bindOpenVpnService()
        }
        val service = openVpnService
        if (service != null) {
            try {
                service.disconnect()
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
        }
        try {
            SharedPrefs.putString(activityContext, "keyActiveServerConfig", "")
            circleTimer!!.reset()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Sends an explicit broadcast to DisconnectReceiver and then posts follow-up tasks at 500 ms
     * and 1500 ms. Without a context only pendingConfig and the session are reset.
     */
    fun disconnectViaBroadcast() {
        pendingConfig = null
        settings.clearWgSessionEnd()
        val ctx = context ?: return
        ctx.sendBroadcast(Intent(ctx, DisconnectReceiver::class.java))

        Handler(Looper.getMainLooper()).postDelayed(FragmentDelayedTask(this, 8), 500)
        Handler(Looper.getMainLooper()).postDelayed(DashboardTask(this, ctx, 2), 1500)
    }

    override fun showTimeoutError() {
        super.showDialog(activity, R.string.error3)
    }

    /**
     * Stamps key_ads_time, which the addTimeButton handler uses to space rewarded ads, then asks
     * the active back end to add time. For WireGuard the session end moves one hour later and is
     * saved and rescheduled; for example an end of 10,000,000 becomes 13,600,000. An end of 0 or
     * less is left untouched.
     */
    fun recordAdsSession() {
        val preferences = settings
        val now = System.currentTimeMillis()
        CallbackDispatcher.saveLong(preferences.prefs, "key_ads_time", now)
        val serverType = settings.getSelectedProtocol()
        if (serverType == 0) {
            try {
                openVpnService!!.addOneTime()
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
        } else if (serverType == 1) {
            try {
                shadowsocksService!!.addOneTime()
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
        } else if (serverType == 2) {
            try {
                val service = WireGuardVpnService.instance
                if (service != null) {
                    val currentEndMs = service.sessionEndMs
                    if (currentEndMs > 0L) {
                        val newEndMs = 3600 * 1000L + currentEndMs
                        service.sessionEndMs = newEndMs
                        service.preferences.prefs.edit().putLong("key_wg_session_end_ms", newEndMs).apply()
                        service.scheduleSessionTimer()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onServiceDisconnected() {
        setConnectedState(false)
    }

    /**
     * Only with an activity: the free-version choice goes to DashboardRewardListener, "check
     * again" carries b into DashboardConsumer, and support goes to CallbackDispatcher(5).
     */
    override fun showErrorDialog(b: Boolean?) {
        if (activity != null) {
            val dialog = ErrorProDialog(activity, settings, 0)
            dialog.setFreeVersionListener(DashboardRewardListener(this))
            dialog.setCheckAgainListener(DashboardCheckAgainListener(this, b))
            dialog.setContactSupportListener(CallbackDispatcher(5))
            dialog.show()
        }
    }

    /**
     * Only for users whose type is not 1. It loads the rewarded ad if none is cached, rebuilds and
     * loads the banner, then loads both interstitials and installs their event callbacks through
     * AdsLogger. Each interstitial step takes the first available of App.instance, the
     * fragment's application context or the activity's, and quietly gives up when none exists.
     */
    fun loadAds() {
        if (1 != repository.getSubscriptionStatus()) {
            if (App.rewardedAd == null) App.loadRewardedAd(activityContext)

            setupBannerAd()

            serverBannerButton?.visibility = View.VISIBLE

            loadBannerAd()

            try {
                val adContext = App.instance
                    ?: context?.let { it.applicationContext ?: it }
                    ?: activity?.let { it.applicationContext ?: it }
                if (adContext != null) {
                    App.loadInterstitialAd(adContext)
                    val callback = DashboardInterstitialCallback(this)
                    App.interstitialAdCallback = callback
                    AdsLogger.attachInterstitialLogger(
                        App.interstitialAd,
                        "INTERSTITIAL",
                        callback,
                    )
                }
            } catch (ignored: Exception) {
            }

            try {
                val adContext = App.instance
                    ?: context?.let { it.applicationContext ?: it }
                    ?: activity?.let { it.applicationContext ?: it }
                if (adContext != null) {
                    App.loadInterstitialAd2(adContext)
                    val callback = DashboardInterstitialFallbackCallback()
                    App.interstitialAdCallback2 = callback
                    AdsLogger.attachInterstitialLogger(
                        App.interstitialAd2,
                        "INTERSTITIAL_2",
                        callback,
                    )
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Without ad consent it returns before touching any view. Otherwise the width in dp is the
     * screen width divided by density: 95% of it on TV, 80% in phone landscape, all of it in
     * portrait. Example: 1080 px at density 2.75 in portrait gives 392 dp, and 2400 px at density
     * 3 in landscape gives 640 dp.
     */
    fun setupBannerAd() {
        if (!GoogleMobileAdsConsentManager.canRequestAds()) {
            getString(R.string.banner_ad_unit_id)
            return
        }
        if (activity != null) {
            val size: AdSize?
            if (App.isTelevision()) {
                val host = activity
                size = if (host != null) {
                    val display = host.windowManager.defaultDisplay
                    val outMetrics = DisplayMetrics()
                    display.getMetrics(outMetrics)
                    val adWidth = (outMetrics.widthPixels * 0.95f / outMetrics.density).toInt()
                    AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(host, adWidth)
                } else {
                    null
                }
            } else {
                val host = activity
                size = if (host != null) {
                    val display = host.windowManager.defaultDisplay
                    val outMetrics = DisplayMetrics()
                    display.getMetrics(outMetrics)

                    val widthPixels =
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            outMetrics.widthPixels * 0.8f
                        } else {
                            outMetrics.widthPixels.toFloat()
                        }

                    val adWidth = (widthPixels / outMetrics.density).toInt()
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(host, adWidth)
                } else {
                    null
                }
            }
            bannerAdSize = size

            // The old AdView is destroyed and the container emptied so only one banner lives
            // there. The container height is set from the size before the new view is added.
            if (size != null) {
                bannerAdView?.destroy()
                bannerContainer!!.removeAllViews()

                val layoutParams = bannerContainer!!.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = bannerAdSize!!.getHeightInPixels(activityContext)
                bannerContainer!!.layoutParams = layoutParams

                bannerAdView = AdView(activity!!).apply {
                    // Blocks focus from entering the ad's child views.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
                bannerContainer!!.addView(bannerAdView)
            }
        }
    }

    override fun refreshActivityState() {
        val navigation = activity as NavigationActivity?
        navigation?.refreshState(true)
    }

    /**
     * A non-empty argument_server_ip argument selects the server by address; otherwise the
     * presenter's loadServer runs. The language passed on is the first configured locale,
     * lowercased and trimmed, so "EN" gives "en".
     */
    fun loadSavedServer() {
        val arguments = arguments
        val serverAddress = if (arguments != null && arguments.containsKey("argument_server_ip")) {
            arguments.getString("argument_server_ip")
        } else {
            ""
        }
        if (TextUtils.isEmpty(serverAddress)) {
            presenter.attachView(this)
        } else {
            presenter.attachFragment(this, serverAddress)
        }
        try {
            val locale = activity?.resources?.configuration?.locales?.get(0)
            if (locale != null) {
                presenter.setLanguage(locale.language.lowercase(Locale.getDefault()).trim())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onSpeedChanged(tx: String, rx: String) {}

    /** WireGuard's timed session: the seconds left go to the timer like the other back ends' ticks. */
    override fun onTimeLeftChanged(seconds: Int) {
        activity?.runOnUiThread { updateTimer(seconds * 1000L) }
    }

    /**
     * Clears the stored config, lets the presenter reset and returns the circle to its start;
     * exceptions from the preference write are ignored.
     */
    fun resetConnectionState() {
        try {
            SharedPrefs.putString(activityContext, "keyActiveServerConfig", "")
        } catch (ignored: Exception) {
        }
        presenter.notifyVpnStopped()
        circleTimer?.reset()
    }

    /**
     * Prefixes the address with ": ", so an address A becomes ": A"; null or empty clears the
     * label.
     */
    override fun setIpText(ipAddress: String?) {
        ipText!!.text = if (ipAddress != null && ipAddress.isNotEmpty()) ": $ipAddress" else ""
    }

    /**
     * If the status still shows the connecting text, the attempt is being cancelled.
     * App.disconnectRequested makes stateChanged stop a Shadowsocks connection that arrives late,
     * and the idle UI and server are restored. The reset and presenter.resetUi then run in
     * every case.
     */
    fun onDisconnectNow() {
        try {
            if (statusText!!.text.toString().contains(activity!!.resources.getString(R.string.connecting))) {
                App.disconnectRequested = true
                setConnectingState(false)
                statusText!!.setText(R.string.connected)
                val server = App.selectedServer
                if (server != null) {
                    showServer(server)
                }
            }
        } catch (ignored: Exception) {
        }
        resetConnectionState()
        presenter.resetUi()
    }

    /**
     * There are three outcomes. A pending, ready reward while connected with an ad loaded shows
     * the rewarded ad at once and records the show time. Otherwise, while connected with a
     * rewarded ad, or on TV with an interstitial, a dialog asks first. In any other case the
     * ads_not_ready message appears. Every exception is swallowed.
     */
    fun showRewardedAd() {
        try {
            rewardedCallback = DashboardRewardListener(this)
            val ad = App.rewardedAd
            if (ad != null) {
                // Dismissal posts an AdCloseTask to the main thread; showing the ad clears
                // rewardPending so onResume does not offer it again.
                AdsLogger.attachRewardedLogger(ad, "REWARDED", object : RewardedAdEventCallback {
                    override fun onAdDismissedFullScreenContent() {
                        App.runOnMainThread(AdCloseTask(this, 1))
                    }

                    override fun onAdShowedFullScreenContent() {
                        rewardPending = false
                    }
                })
            }
            if (rewardPending && rewardReady && App.isConnected && App.rewardedAd != null) {
                val host = activity
                if (host != null && !host.isFinishing) {
                    val rewardedAd = App.rewardedAd
                    val adUnitId = getString(R.string.rewarded_ad_unit_id)
                    val callback = rewardedCallback
                    rewardedAd!!.show(host, RewardAndRestartListener("REWARDED", adUnitId, callback))
                    App.lastAdShowTime = System.currentTimeMillis()
                }
            } else if (App.isConnected && (App.rewardedAd != null || App.isTelevision() && App.interstitialAd != null)) {
                val host = activity
                if (host != null && !host.isFinishing) {
                    val builder = AlertDialog.Builder(host)
                    builder.setTitle(R.string.ads_dialog_title)
                    builder.setMessage(R.string.ads_dialog_message)
                    builder.setPositiveButton(R.string.watch_ad, DashboardWatchAdListener(this))
                    builder.setNegativeButton(R.string.cancel, DismissClickListener())
                    builder.create().show()
                }
            } else {
                showMessage(activity, getString(R.string.ads_not_ready))
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Loads only off TV, with consent, and once App.runWhenMobileAdsReady, which is handed a
     * FragmentDelayedTask, returns true. Nothing loads before setupBannerAd has created
     * bannerAdView and bannerAdSize. Both outcomes post a DashboardViewToggler to the UI thread and
     * are dropped once the fragment has lost its activity. An IllegalStateException from loadAd
     * schedules a retry through App.runOnMainThread.
     */
    fun loadBannerAd() {
        val adUnitId = getString(R.string.banner_ad_unit_id)
        if (!App.isTelevision() && GoogleMobileAdsConsentManager.canRequestAds()
            && App.runWhenMobileAdsReady(FragmentDelayedTask(this, 0))
        ) {
            val adView = bannerAdView
            if (adView != null) {
                val size = bannerAdSize
                if (size != null) {
                    try {
                        adView.loadAd(
                            BannerAdRequest.Builder(adUnitId, size).build(),
                            object : AdLoadCallback<BannerAd> {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    AdsLogger.logLoadError(adError)
                                    val host = activity ?: return
                                    host.runOnUiThread(DashboardViewToggler(this@DashboardFragment, 1))
                                }

                                override fun onAdLoaded(ad: BannerAd) {
                                    AdsLogger.attachBannerLogger(ad, adUnitId)
                                    val host = activity ?: return
                                    host.runOnUiThread(DashboardViewToggler(this@DashboardFragment, 0))
                                }
                            })
                    } catch (ex: IllegalStateException) {
                        App.runOnMainThread(FragmentDelayedTask(this, 1))
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Switches between the idle layout (false) and the active-session layout (true); connected
     * states call it with true as well. Protocol radios are locked while active, through
     * clickability on TV and the enabled state elsewhere. User type 0 gets the timer text and the
     * add-time button, other types get statusIcon instead, and type 1 never sees the indicator
     * dot.
     */
    override fun setConnectingState(connecting: Boolean) {
        try {
            protocolGroup?.let {
                if (it.childCount > 0) {
                    for (i in 0 until it.childCount) {
                        if (App.isTelevision()) {
                            it.getChildAt(i).isClickable = !connecting
                        } else {
                            it.getChildAt(i).isEnabled = !connecting
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ctaView?.visibility = if (connecting) View.GONE else View.VISIBLE
        reconnectButton?.visibility = if (connecting) View.INVISIBLE else View.VISIBLE
        subtitleText?.visibility = if (connecting) View.INVISIBLE else View.VISIBLE
        disconnectButton?.visibility = if (connecting) View.VISIBLE else View.INVISIBLE
        powerIcon?.setImageResource(if (connecting) R.drawable.ic_power_on else R.drawable.ic_power_off)
        if (1 != repository.getSubscriptionStatus()) {
            connectedIndicator?.visibility = if (connecting) View.VISIBLE else View.GONE
        }
        if (repository.getSubscriptionStatus() == 0) {
            timerText?.visibility = if (connecting) View.VISIBLE else View.INVISIBLE
            if (!App.isTelevision()) {
                addTimeButton?.visibility = if (!connecting) View.INVISIBLE else View.VISIBLE
            }
        } else {
            statusIcon?.visibility = if (!connecting) View.INVISIBLE else View.VISIBLE
        }
        // While the status reads connecting, the circle restarts at 360 degrees, or 0 for type 1.
        // Leaving the active state always sets 360, and type 1 stays at 0 while active. If a view
        // is missing, the catch falls back to 360 when idle and 0 when active.
        try {
            if (circleTimer != null
                && statusText!!.text.toString().contains(activity!!.resources.getString(R.string.connecting))
            ) {
                circleTimer!!.reset()
                circleTimer!!.setStartAngle(if (1 != repository.getSubscriptionStatus()) 360.0f else 0.0f)
            }
            val timer = circleTimer
            if (timer != null && !connecting) {
                timer.setStartAngle(360.0f)
            } else if (timer != null && 1 == repository.getSubscriptionStatus()) {
                circleTimer!!.setStartAngle(0.0f)
            }
        } catch (e: Exception) {
            circleTimer?.setStartAngle(if (!connecting) 360.0f else 0.0f)
        }
        // On TV, focus moves to the disconnect button unless the add-time button holds it, and
        // back to the connect view when idle.
        if (connecting) {
            if (App.isTelevision() && activity != null) {
                val button = addTimeButton
                if (button != null && disconnectButton != null && !button.isFocused) {
                    disconnectButton?.requestFocus()
                }
            }
        } else if (App.isTelevision()) {
            ctaView?.requestFocus()
        }
        // Once idle with no emergency run active, any earlier pending retry is dropped. If
        // emergency mode has a pendingRetry, one new FragmentDelayedTask is posted after 500 ms,
        // and clearing first keeps repeated calls from stacking retries.
        val navigation = activity as NavigationActivity?
        if (navigation != null && !connecting && !navigation.isEmergencyRunning()) {
            emergencyHandler.removeCallbacksAndMessages(null)
            val mode = navigation.emergencyMode
            if (mode != null && mode.pendingRetry != null) {
                emergencyHandler.postDelayed(FragmentDelayedTask(this, 11), 500)
            }
        }
    }

    /**
     * Tunnel changes are handed to a DashboardTask on the UI thread and dropped while detached.
     */
    override fun onStateChanged(state: Tunnel.State, message: String) {
        activity?.runOnUiThread(DashboardTask(this, state, 0))
    }

    /**
     * With true, it tells the presenter, switches to the active layout and shows the saved server.
     * If setPendingMessage supplied a name, it announces it and closes the drawer, and the dot
     * animation is then cancelled; any exception silently ends the remaining steps. With false,
     * the idle layout is shown, and the reset plus presenter.resetUi run only while
     * App.isConnected is still set.
     */
    fun setConnectedState(connected: Boolean) {
        try {
            protocolGroup?.let {
                if (it.childCount > 0) {
                    for (i in 0 until it.childCount) {
                        if (App.isTelevision()) {
                            it.getChildAt(i).isClickable = !connected
                        } else {
                            it.getChildAt(i).isEnabled = !connected
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (connected) {
            try {
                presenter.saveHistory()
                setConnectingState(true)
                statusText!!.text = activity!!.resources.getString(R.string.connected)
                showSavedServer()
                if (pendingServerName?.isNotEmpty() == true) {
                    showMessage(
                        activity,
                        String.format(getString(R.string.connecting_to_ip), pendingServerName)
                    )
                    try {
                        (activity as NavigationActivity).closeDrawer()
                    } catch (ignored: Exception) {
                    }
                }
                cancelCountdown()
            } catch (ignored: Exception) {
            }
        } else {
            setConnectingState(false)
            if (App.isConnected) {
                resetConnectionState()
                presenter.resetUi()
            }
        }
    }

    override fun showLoading() {
        try {
            super.showDialog(activity, R.string.pem_loading)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Cancels any earlier animation first so only one timer ticks. Every 300 ms the status becomes
     * dots + text + dots, with 1, 2, 3 and 0 dots in turn; with text T, index 2 shows "...T..."
     * and its first three dots are transparent. Once the status no longer holds the connecting
     * text, the plain text is restored and the timer cancels itself. After 60 s onFinish writes
     * the connected string.
     */
    fun startCountdownAnimation() {
        cancelCountdown()
        connectingText = activity!!.getString(R.string.connecting)
        statusHint?.visibility = View.INVISIBLE
        try {
            dotIndex = 0
            countdownTimer = object : CountDownTimer(TIMEOUT_MS, 300) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val index = dotIndex
                        val dots = when (index % 4) {
                            0 -> "."
                            1 -> ".."
                            2 -> "..."
                            else -> ""
                        }
                        dotIndex = index + 1
                        if (connectingText.isNotEmpty() && statusText!!.text.toString()
                                .contains(connectingText)
                        ) {
                            val colored = dots + connectingText + dots
                            val leftDotsCount: Int = dots.length
                            // The leading dots are transparent so the text stays centred
                            val spannableString = SpannableString(colored)
                            spannableString.setSpan(
                                ForegroundColorSpan(resources.getColor(android.R.color.transparent)),
                                0,
                                leftDotsCount,
                                0
                            )
                            statusText!!.text = spannableString
                        } else {
                            statusText!!.text = connectingText
                            cancelCountdown()
                        }
                    } catch (ignored: Exception) {
                    }
                }

                override fun onFinish() {
                    dotIndex = 0
                    statusText!!.setText(R.string.connected)
                    statusHint?.visibility = View.VISIBLE
                }
            }.start()
        } catch (ignored: Exception) {
            cancelCountdown()
        }
    }

    /**
     * Acts only on RESULT_OK, and builds settings here if injection has not run yet. Request 2 is
     * OpenVPN consent, 3 starts a profile, and 145 is WireGuard consent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (!::settings.isInitialized) {
                settings = SettingPreferences(activity, Gson())
            }
            // The very first OpenVPN consent result only clears key_first_connection, rebinds the
            // service and schedules FragmentDelayedTasks at 500 ms and 3000 ms. It does not start
            // the VPN itself.
            if (requestCode == 2 && settings.prefs.getBoolean("key_first_connection", true)) {
                firstConnection = true
                settings.prefs.edit().putBoolean("key_first_connection", false).apply()
                unbindOpenVpnService()
                bindOpenVpnService()
                Handler().postDelayed(FragmentDelayedTask(this, 3), 500)
                Handler().postDelayed(FragmentDelayedTask(this, 4), 3000)
                return
            }
            // Later results start OpenVPN with pendingConfig; while the service is still unbound,
            // startOpenVpn binds and retries. The status callback is registered before startVPN so
            // the reports of this start reach it.
            if (requestCode == 2) {
                try {
                    val config = pendingConfig
                    if (config == null) {
                        showMessage(activity, "Config is empty")
                    } else {
                        val service = openVpnService
                        if (service == null) {
                            startOpenVpn()
                        } else {
                            service.registerStatusCallback(openVpnStatusCallback)
                            openVpnService!!.setDisallowedApps(settings.getFilteredApps().apps.toTypedArray())
                            val profileName = serverNameText!!.text.toString()
                            openVpnService!!.startVPN(config)
                            openVpnService!!.setProfileName(profileName)
                            lastAngle = 0L
                            if (activity == null || !isConnectAdsDue()
                                || settings.prefs.getBoolean("key_first_connection", true)
                            ) {
                                settings.prefs.edit().putBoolean("key_first_connection", false).apply()
                            } else App.interstitialAd?.show(requireActivity())
                        }
                    }
                } catch (ex: RemoteException) {
                    ex.printStackTrace()
                }
            }
            if (requestCode == 3) {
                try {
                    openVpnService?.startProfile(null)
                } catch (ex: RemoteException) {
                    ex.printStackTrace()
                }
            }
            // Calls startWireGuard again with the stored config after the consent screen it
            // launched.
            if (requestCode == 145) {
                startWireGuard(pendingConfig)
            }
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnFragmentInteractionListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(getString(R.string.not_implemented_exception))
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.disconnectButton) {
            // Disconnect skips the confirmation dialog on TV, when the config's discAd is not 1,
            // or after the user chose never to see it again (key_exit_dialog). If building or
            // showing the dialog throws, it disconnects directly.
            if (App.isTelevision() || settings.getAdSettings()?.discAd != 1 || settings.prefs.getBoolean("key_exit_dialog", false)) {
                onDisconnectNow()
                return
            }
            try {
                val dialog: Dialog = CloseAppDialog(activityContext, repository.getSubscriptionStatus() == 1, false,
                    App.nativeAd,
                    object : CloseAppDialog.OnCloseAppDialogListener {
                        override fun onExit() {
                            onDisconnectNow()
                        }

                        override fun onNeverShowAgain() {
                            settings.prefs.edit().putBoolean("key_exit_dialog", true).apply()
                        }
                    })
                if (!activity!!.isFinishing) dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
                onDisconnectNow()
            }
        } else if (id == R.id.ctaView) {
            // Connect starts the presenter, shows the connecting text with the dot animation, and
            // posts a FragmentDelayedTask 150 ms later.
            try {
                presenter.connect()
                statusText!!.text = activity!!.resources.getString(R.string.connecting)
                startCountdownAnimation()
                Handler().postDelayed(FragmentDelayedTask(this, 5), 150)
            } catch (ignored: Exception) {
            }
        } else if (id == R.id.serverButton || id == R.id.serverBannerButton) {
            listener?.openServerSelection()
        } else if (id == R.id.logText) {
            presenter.showDashboard()
        } else if (id == R.id.addTimeButton) {
            // Example with adsP = 120: the limit is 120,000 ms. 150,000 ms after the last ad the
            // rewarded ad is offered, while 30,000 ms after it the ads_limit message reports 90
            // seconds left. With under a minute left the same message shows the seconds, for
            // example 20.
            if (settings.getAdSettings() != null) {
                adsTimeoutMs = settings.getAdSettings()!!.adsP * 1000
            }
            val elapsed = System.currentTimeMillis() - settings.prefs.getLong("key_ads_time", 0L)
            val timeout = adsTimeoutMs.toLong()
            if (elapsed > timeout) {
                showRewardedAd()
                return
            }
            val remainingMinutes =
                ((timeout - (System.currentTimeMillis() - settings.prefs.getLong("key_ads_time", 0L))) / 60000L).toInt()
            if (remainingMinutes >= 1) {
                showMessage(
                    activity, getString(
                        R.string.ads_limit,
                        "" + ((adsTimeoutMs - (System.currentTimeMillis() - settings.prefs.getLong("key_ads_time", 0L)))
                                / 1000L).toInt()
                    )
                )
                return
            }
            showMessage(
                activity, getString(
                    R.string.ads_limit,
                    "" + ((adsTimeoutMs - (System.currentTimeMillis() - settings.prefs.getLong("key_ads_time", 0L)))
                            / 1000L).toInt()
                )
            )
        } else if (id == R.id.troubleshootButton) {
            presenter.showDashboard()
        } else if (id == R.id.refreshButton) {
            // The server selection is cleared in both cases, but the list is refreshed only while
            // disconnected; while connected the nonConnect dialog appears instead.
            App.refreshRequested = true
            App.selectedServer = null
            App.serverSelected = false
            if (!App.isConnected) {
                App.selectedServer = null
                App.restoreServer = false
                App.serverSelected = false
                presenter.refreshServers()
            } else {
                try {
                    super.showDialog(activity, R.string.nonConnect)
                } catch (ignored: Exception) {
                }
            }
        } else {
            try {
                // Reconnect works like connect through presenter.reconnect. Any other id except
                // pingButton ends here, and ping starts only once settings is injected.
                if (id == R.id.reconnectButton) {
                    presenter.reconnect()
                    statusText!!.text = activity!!.resources.getString(R.string.connecting)
                    startCountdownAnimation()
                    Handler().postDelayed(FragmentDelayedTask(this, 6), 150.toLong())
                    return
                }
                if (id != R.id.pingButton) {
                    return
                }
            } catch (ignored: Exception) {
                return
            }
            if (activity != null) showMessage(activity, "Start ping")
            try {
                if (::settings.isInitialized) {
                    presenter.pingAndConnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Creates the Shadowsocks connection once and connects it for the fragment's whole life;
     * onDestroy disconnects it. The result launcher is registered here because AndroidX requires
     * registration before the fragment is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.shadowsocksConnection == null) {
            shadowsocksConnection = ShadowsocksConnection(true)
        }
        this.shadowsocksConnection!!.connect(activity!!, this)
        activityResultLauncher = registerForActivityResult(StartService(), CallbackDispatcher(4) as ActivityResultCallback<Boolean>)
    }

    /**
     * Stores the package name under key_this_package, inflates the layout and caches its views.
     * Views dereferenced with !! here must exist in the layout, or creating the view throws.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = context
        if (ctx != null) {
            val packageName = ctx.packageName
            settings.prefs.edit().putString("key_this_package", packageName).apply()
        }
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)
        troubleshootButton = root.findViewById(R.id.troubleshootButton)
        flagView = root.findViewById(R.id.flagView)
        serverNameText = root.findViewById(R.id.serverNameText)
        signalIcon = root.findViewById(R.id.signalIcon)
        disconnectButton = root.findViewById(R.id.disconnectButton)
        ctaView = root.findViewById(R.id.ctaView)
        ipText = root.findViewById(R.id.ipText)
        timerText = root.findViewById(R.id.timerText)
        pingProgress = root.findViewById(R.id.pingProgress)
        pingProgress!!.isSaveEnabled = false
        pingButton = root.findViewById(R.id.pingButton)
        loadingProgress = root.findViewById(R.id.loadingProgress)
        loadingProgress!!.isSaveEnabled = false
        upgradeContainer = root.findViewById(R.id.upgradeContainer)
        serverButton = root.findViewById(R.id.serverButton)
        proBadge = root.findViewById(R.id.proBadge)
        statusText = root.findViewById(R.id.statusText)
        refreshButton = root.findViewById(R.id.refreshButton)
        logText = root.findViewById(R.id.logText)
        subtitleText = root.findViewById(R.id.subtitleText)
        addTimeButton = root.findViewById(R.id.addTimeButton)
        bannerContainer = root.findViewById(R.id.bannerContainer)
        serverBannerButton = root.findViewById(R.id.serverBannerButton)
        reconnectButton = root.findViewById(R.id.reconnectButton)

        // The footer exists only for that package and is hidden for user type 1.
        if (activityContext.packageName.contains("vpn.ukraine_example")) {
            try {
                footerView = root.findViewById(R.id.footerView)
                footerView!!.visibility = if (repository.getSubscriptionStatus() == 1) View.GONE else View.VISIBLE
                footerView?.setOnClickListener(DashboardClickListener(this, 3))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            powerIcon = root.findViewById(R.id.powerIcon)
        } catch (ignored: Exception) {
        }
        timerLabelView = root.findViewById(R.id.timerCard)
        statusHint = root.findViewById(R.id.statusHint)
        connectedIndicator = root.findViewById(R.id.connectedIndicator)
        circleTimer = root.findViewById(R.id.circleTimer)
        circleTimer!!.setOnePlusAnimator(DashboardAnimationListener(this))
        circleTimer!!.reset()

        // A connected session restores the circle from App.timerAngle, which updateTimer keeps
        // current.
        if (App.isConnected) {
            val angle = App.timerAngle
            if (angle != null && angle != 0L) {
                try {
                    circleTimer!!.setStartAngle(App.timerAngle!!.toFloat())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        statusIcon = root.findViewById(R.id.statusIcon)
        protocolGroup = root.findViewById(R.id.protocolGroup)

        disconnectButton!!.setOnClickListener(DashboardClickListener(this, 4))
        ctaView!!.setOnClickListener(DashboardClickListener(this, 4))
        serverButton?.setOnClickListener(DashboardClickListener(this, 0))
        if (timerLabelView != null) {
            timerLabelView!!.setOnClickListener(DashboardClickListener(this, 1))
            if (repository.getSubscriptionStatus() == 1) timerLabelView!!.visibility = View.GONE
        }
        serverBannerButton?.setOnClickListener(DashboardClickListener(this, 4))
        logText!!.setOnClickListener(DashboardClickListener(this, 4))
        addTimeButton!!.setOnClickListener(DashboardClickListener(this, 4))
        troubleshootButton!!.setOnClickListener(DashboardClickListener(this, 4))
        refreshButton!!.setOnClickListener(DashboardClickListener(this, 4))
        reconnectButton!!.setOnClickListener(DashboardClickListener(this, 4))
        pingButton!!.setOnClickListener(DashboardClickListener(this, 4))

        // On TV the initial focus lands on disconnect while connected and on reconnect otherwise.
        if (App.isTelevision()) {
            if (App.isConnected) {
                disconnectButton!!.requestFocus()
            } else reconnectButton!!.requestFocus()
        }
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needs the activity still attached; the !! throws if it is already gone.
        shadowsocksConnection!!.disconnect(activity!!)
    }

    override fun onDestroyView() {
        listener = null
        super.onDestroyView()
    }

    /**
     * Undoes what onResume and onActivityResult registered: OpenVPN stops being foregrounded and
     * loses its status callback, the presenter detaches, and WireGuard callbacks stop. The pending
     * reward is also forgotten.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        try {
            val service = openVpnService
            if (service != null) {
                service.setForegrounded(false)
                openVpnService!!.unregisterStatusCallback(openVpnStatusCallback)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        App.refreshRequested = false
        rewardPending = false
        presenter.detachView()
        WireGuardVpnService.unregisterCallback(this)
    }

    /**
     * Attaches the presenter, refreshes status and checks the config key before any restore work.
     */
    override fun onResume() {
        super.onResume()
        presenter.bindView(this)
        paused = false
        presenter.updateStatus()
        var key = ""
        try {
            // configKey is read as UTF-8 text; a null key throws inside the try and leaves key
            // empty.
            key = String(App.configKey!!, StandardCharsets.UTF_8)
        } catch (ignored: Exception) {
        }
        // Without the key the app starts over from the splash screen
        if (key.isEmpty()) {
            val ctx = activityContext
            val intent = Intent(ctx, SplashActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            ctx.startActivity(intent)
            // The process exits right after starting SplashActivity, so nothing below runs for an
            // empty key.
            Runtime.getRuntime().exit(0)
        }
        // In Shadowsocks mode the restore work is deferred 1 s through a FragmentDelayedTask.
        // Otherwise the saved server is loaded unless a first connection is in progress, a pending
        // rewarded ad is offered, and a server kept by onStop is reselected.
        if (!settings.isOpenVpnSelected()) {
            Handler().postDelayed(FragmentDelayedTask(this, 13), 1000)
        } else {
            if (!firstConnection) loadSavedServer()
            if (rewardPending) showRewardedAd()
            try {
                if (App.selectedServer != null && App.restoreServer) presenter.onServerSelected(App.selectedServer)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        Handler().postDelayed(FragmentDelayedTask(this, 14), 100.toLong())
        if (listener == null) {
            val ctx = activityContext
            if (ctx is OnFragmentInteractionListener) {
                listener = ctx
            }
        }
        // WireGuard state callbacks, dropped in onPause, are taken again only for a connected
        // protocol-2 session.
        if (App.isConnected && settings.getSelectedProtocol() == 2) {
            WireGuardVpnService.registerCallback(this)
        }
    }

    override fun onStart() {
        super.onStart()
        bindOpenVpnService()
        // Shadowsocks bandwidth updates run every 500 ms only between onStart and onStop, where
        // the timeout is set back to 0.
        shadowsocksConnection?.bandwidthTimeout = 500L
    }

    override fun onStop() {
        shadowsocksConnection!!.bandwidthTimeout = 0L
        super.onStop()
        if (App.selectedServer != null) {
            // Marks the current server for reselection by onResume.
            App.restoreServer = true
        }
        unbindOpenVpnService()
    }

    /**
     * Records key_first_launch_2 on the first view, then builds the banner for users whose type is
     * not 1, checks the app signature off TV and shows the current server.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            try {
                val prefs = SettingPreferences(activity, Gson()).prefs
                var firstLaunchDate = prefs.getLong("key_first_launch_2", 0L)
                if (firstLaunchDate == 0L) {
                    firstLaunchDate = System.currentTimeMillis()
                    prefs.edit().putLong("key_first_launch_2", firstLaunchDate).apply()
                }
                if (firstLaunchDate == 0L) {
                    val now = System.currentTimeMillis()
                    prefs.edit().putLong("key_first_launch_2", now).apply()
                }
            } catch (ignored: Exception) {
            }
        }

        if (1 != repository.getSubscriptionStatus()) {
            setupBannerAd()

            serverBannerButton?.visibility = View.VISIBLE

            loadBannerAd()
        }
        if (!App.isTelevision()) {
            val preferences = SettingPreferences(activity, Gson())
            // When the signature check fails and App.unofficialAllowed is false, UnofficialDialog
            // appears only when DateUtils.isDayPassed accepts key_unofficial_time, which is then
            // stamped again.
            if (!PemGenerationException.isSignatureValid(activityContext) && !App.unofficialAllowed) {
                val prefs = preferences.prefs
                if (DateUtils.isDayPassed(prefs.getLong("key_unofficial_time", 0L))) {
                    UnofficialDialog(activityContext).show()
                    prefs.edit().putLong("key_unofficial_time", System.currentTimeMillis()).apply()
                }
            }
        }
        val server = App.selectedServer
        if (server != null) {
            showServer(server)
        }
    }

    override fun openMainScreen() {
        try {
            (activity as NavigationActivity).openMainScreen()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Does nothing once the fragment is no longer added; activityContext must be an Activity for
     * the finish call.
     */
    override fun restartApp() {
        if (isAdded) {
            startActivity(Intent(activityContext, SplashActivity::class.java))
            (activityContext as Activity).finish()
        }
    }

    /**
     * Shows the active layout first. Without a service it binds and retries through a
     * FragmentDelayedTask after 500 ms. With a service, prepareVPNService returns either null,
     * which jumps straight to the request-2 branch of onActivityResult, or an intent launched for
     * request 2; a failing prepare counts as null.
     */
    fun startOpenVpn() {
        setConnectingState(true)
        val service = openVpnService
        if (service == null) {
            bindOpenVpnService()
            Handler().postDelayed(FragmentDelayedTask(this, 7), 500)
            return
        }
        val intent: Intent? = try {
            service.prepareVPNService()
        } catch (e: Exception) {
            null
        }
        if (intent == null) {
            onActivityResult(2, Activity.RESULT_OK, null)
        } else {
            try {
                startActivityForResult(intent, 2)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Builds ReserveHelper once and shows its ErrorAppDialog, titled with error_title plus "
     * #499", at most once per helper. dialogShown is set only after show succeeds, so a finishing
     * host or a failed show allows a later try.
     */
    override fun showNoServers() {
        if (reserveHelper == null) {
            reserveHelper = ReserveHelper(activity, repository, settings)
        }
        val helper = reserveHelper!!
        val repo = helper.repository
        val host = helper.activity
        if (!helper.dialogShown) {
            repo.getReserveUrls().urls.size
            repo.getDefaultReserveUrls().urls.size
            val dialog = ErrorAppDialog(host, helper.settings)
            dialog.setErrorTitle(host.getString(R.string.error_title) + " #499")
            dialog.setErrorDetails(host.getString(R.string.error_details))
            dialog.setRestartListener(RewardAndRestartListener(helper, 29))
            try {
                if (!host.isFinishing) {
                    dialog.show()
                    helper.dialogShown = true
                }
            } catch (e: WindowManager.BadTokenException) {
                Log.e("ReserveHelper", "Error showing dialog (BadTokenException)", e)
            } catch (e: Exception) {
                Log.e("ReserveHelper", "Unexpected error showing dialog", e)
            }
        }
    }

    /**
     * Acts only while an animation runs: it resets dotIndex, stops the timer, writes the connected
     * string and shows the hint again.
     */
    fun cancelCountdown() {
        try {
            val timer = countdownTimer
            if (timer != null) {
                dotIndex = 0
                timer.cancel()
                statusText!!.setText(R.string.connected)
                countdownTimer = null
                statusHint?.visibility = View.VISIBLE
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds settings if injection has not run and an activity exists, then makes the saved server
     * current and shows its name, flag, signal and address; a null saved server changes nothing.
     */
    fun showSavedServer() {
        try {
            if (!::settings.isInitialized && activity != null) {
                settings = SettingPreferences(activity, Gson())
            }
            if (::settings.isInitialized) {
                val server = settings.getServer()
                if (server != null) {
                    App.selectedServer = server
                    showServer(server)
                    setIpText(server.ip)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun setPendingMessage(serverName: String?) {
        pendingServerName = serverName
    }

    fun unbindOpenVpnService() {
        if (serviceBound && activity != null) {
            activity!!.unbindService(openVpnConnection)
            serviceBound = false
        }
    }

    /**
     * Shadowsocks state handler. Events for the emergency or diagnostics profiles are swallowed,
     * and so is the next event after such a Stopping. Example: emergency Stopping sets
     * stoppingFlag, the following Stopped clears it and returns, and normal handling resumes after
     * that. If getProfileName() throws, for example with no bound service, handling continues as
     * normal. Connected and Stopped drive the connected state and VpnStatusProvider, Idle only
     * publishes false.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        try {
            val currentProfile = shadowsocksService!!.getProfileName()
            val emergencyActive =
                Objects.equals(profileName, "Emergency mode") || "Emergency mode" == currentProfile
            val diagActive =
                Objects.equals(profileName, "Diagnostics Test") || "Diagnostics Test" == currentProfile
            if (emergencyActive || diagActive || stoppingFlag) {
                stoppingFlag = state === BaseService.State.Stopping
                return
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // A connection that arrives after onDisconnectNow cancelled the attempt is stopped at once
        // through Core.stopService() instead of being shown.
        if (App.disconnectRequested && state === BaseService.State.Connected) {
            Core.stopService()
            return
        }
        setConnectingState(
            state === BaseService.State.Connected
                    || state === BaseService.State.Connecting
        )
        // Connected while App.isConnected is still false, off TV, schedules a FragmentDelayedTask
        // after 1.5 s.
        if (!App.isConnected && state === BaseService.State.Connected && !App.isTelevision()) {
            Handler((Looper.getMainLooper())).postDelayed(FragmentDelayedTask(this, 2), 1500)
        }
        if (state === BaseService.State.Connected) {
            setConnectedState(true)
            VpnStatusProvider.publishStatus(true)
        }
        if (state === BaseService.State.Stopped) {
            setConnectedState(false)
            VpnStatusProvider.publishStatus(false)
        }
        if (state === BaseService.State.Idle) {
            VpnStatusProvider.publishStatus(false)
        }
        // Connecting hands the session length to the service. It is the saved time left above one
        // hour, otherwise one hour (three for isUkrainianApp), and the default again if saved on
        // an earlier day; user type 1 sends -1.
        if (state === BaseService.State.Connecting && repository.getSubscriptionStatus() != 1) {
            lastAngle = 0L
            var timer: Long = if (settings.getLeftTime() > 3_600_000) settings.getLeftTime()
            else if (isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
            if (DateUtils.isDayPassed(settings.prefs.getLong("key_time_save_time", 0L))) {
                timer = if (isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
            }
            try {
                shadowsocksService!!.setStartTime(timer)
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
        } else if (state === BaseService.State.Connecting && repository.getSubscriptionStatus() == 1) {
            try {
                shadowsocksService!!.setStartTime(-1)
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Ticks 0, 5, 10 and so on save the time left; the stored timestamp lets the next start tell
     * whether that value is from an earlier day.
     */
    override fun timeTick(left: Long) {
        updateTimer(left)
        // Persist the remaining time every fifth tick
        if (tickCount % 5 == 0L) {
            CallbackDispatcher.saveLong(settings.prefs, "key_left_time", left)
            val preferences = settings
            val now = System.currentTimeMillis()
            CallbackDispatcher.saveLong(preferences.prefs, "key_time_save_time", now)
        }
        tickCount++
    }

    override fun showPingProgress(visible: Boolean) {
        pingProgress!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        pingButton!!.visibility = if (!visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Only Status.PRO counts as pro; null or any other status shows the upgrade container and
     * hides the badge.
     */
    override fun updateAccountStatus(status: Status?) {
        val pro = Status.PRO == status
        upgradeContainer?.visibility = if (pro) View.INVISIBLE else View.VISIBLE
        proBadge!!.visibility = if (!pro) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Swaps in EmptyCheckedChangeListener while checking programmatically, so the change is not
     * reported through ProtocolCheckedChangeListener, then restores that listener. index must be 0, 1
     * or 2, or the array index throws.
     */
    override fun selectProtocol(index: Int) {
        val group = protocolGroup
        if (group != null) {
            group.setOnCheckedChangeListener(EmptyCheckedChangeListener())
            val ids = intArrayOf(
                R.id.openVpnRadio, R.id.shadowsocksRadio, R.id.wireGuardRadio
            )
            protocolGroup!!.check(ids[index])
            protocolGroup!!.setOnCheckedChangeListener(ProtocolCheckedChangeListener(this))
            val checkedView = protocolGroup!!.findViewById<View>(ids[index])
            // A hidden choice falls back to the first visible radio in the order OpenVPN,
            // Shadowsocks, WireGuard; for example index = 2 with WireGuard hidden checks
            // openVpnRadio.
            if (checkedView == null || checkedView.visibility == View.GONE) {
                for (i in 0..2) {
                    if (protocolGroup!!.findViewById<View>(ids[i]).visibility != View.GONE) {
                        protocolGroup!!.check(ids[i])
                        break
                    }
                }
            }
            protocolGroup!!.setOnClickListener(DashboardClickListener(this, 2))
        }
    }

    override fun showShortcutError() {
        try {
            showMessage(activity, "Disconnect before use shortcut")
        } catch (ignore: Exception) {
        }
    }

    /**
     * Gives the companion, which has no super of its own, access to BaseFragment.showDialog.
     */
    private fun superShowDialog(activity: Activity, messageId: Int) {
        super.showDialog(activity, messageId)
    }

    companion object {
        @JvmStatic
        fun handleVpnLevel(fragment: DashboardFragment, level: String) {
            val handler = fragment.mainHandler
            when (level) {
                "LEVEL_NOTCONNECTED" -> {
                    // Posted after 700 ms rather than at once, so a LEVEL_START or LEVEL_CONNECTED
                    // arriving in between clears it through removeCallbacksAndMessages.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(FragmentDelayedTask(fragment, 12), 700)
                }

                "LEVEL_CONNECTED" -> {
                    handler.removeCallbacksAndMessages(null)
                    if (!App.isConnected && !App.isTelevision()) {
                        Handler((Looper.getMainLooper())).postDelayed(FragmentDelayedTask(fragment, 2), 1500)
                    }
                    fragment.setConnectedState(true)
                    VpnStatusProvider.publishStatus(true)
                    try {
                        fragment.statusText!!.text = fragment.activity!!.resources.getString(R.string.connected)

                        fragment.setConnectingState(true)
                        fragment.showSavedServer()

                        val name = fragment.pendingServerName
                        // Without a pending name, the method returns here and the drawer stays
                        // open.
                        if (name == null || name.isEmpty()) {
                            return
                        }
                        // The connection message is shown once per start
                        if (fragment.announceConnection) {
                            fragment.announceConnection = false
                            // On API 25 the message goes through ToastCompat instead, only while
                            // the activity is alive and the fragment is added, and a
                            // BadTokenException is swallowed.
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                fragment.showMessage(
                                    fragment.activity,
                                    String.format(fragment.getString(R.string.connecting_to_ip), fragment.pendingServerName)
                                )
                            } else if (BaseFragment.isActivityAlive(fragment.activity) && fragment.isAdded) {
                                try {
                                    ToastCompat.makeText(
                                        fragment.activityContext,
                                        String.format(fragment.getString(R.string.connecting_to_ip), fragment.pendingServerName),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } catch (ignored: WindowManager.BadTokenException) {
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        return
                    }
                    try {
                        (fragment.activity as NavigationActivity).closeDrawer()
                    } catch (ignored: Exception) {
                    }
                }

                "LEVEL_RECONNECTING" -> {
                    fragment.presenter.onReconnecting()
                    val host = fragment.activity
                    if (host != null)
                        fragment.superShowDialog(host, R.string.reconnect)
                }

                "LEVEL_START" -> {
                    handler.removeCallbacksAndMessages(null)
                    // Cancels a pending not-connected task and arms the one-time connection
                    // message for this start.
                    fragment.announceConnection = true
                    fragment.setConnectingState(true)
                    if (fragment.repository.getSubscriptionStatus() != 1) {
                        fragment.lastAngle = 0L
                        // Same session-length rule as in stateChanged: more than one saved hour is
                        // kept, otherwise the default, which is also used when the value was saved
                        // on an earlier day.
                        var timer = if (fragment.settings.getLeftTime() > 3_600_000) fragment.settings.getLeftTime()
                        else if (fragment.isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
                        if (DateUtils.isDayPassed(fragment.settings.prefs.getLong("key_time_save_time", 0L))) timer =
                            if (fragment.isUkrainianApp()) 3_600_000L * 3 else 3_600_000L
                        try {
                            fragment.openVpnService!!.setStartTime(timer)
                        } catch (ex: RemoteException) {
                            ex.printStackTrace()
                        }
                    } else {
                        if (fragment.repository.getSubscriptionStatus() == 1) {
                            try {
                                fragment.openVpnService!!.setStartTime(-1)
                            } catch (ex: RemoteException) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }

                "LEVEL_FAILED" -> {
                    // Outside reserve mode, the failure and the saved server's address with the
                    // network country code go to the presenter. A null saved server throws and is
                    // caught, skipping only the report.
                    if (!App.reserveMode) {
                        try {
                            val host = fragment.activity
                            if (host != null) {
                                fragment.presenter.initApi(host)
                                val countryCode =
                                    (host.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                                        .networkCountryIso
                                val server = fragment.settings.getServer()
                                fragment.presenter.reportFailedServer(server!!.ip, countryCode)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    // The reset, the troubleshoot dialog and the troubleshooting screen follow in
                    // every case.
                    fragment.resetConnectionState()
                    fragment.presenter.resetUi()
                    val host = fragment.activity
                    if (host != null) {
                        fragment.superShowDialog(host, R.string.troubleshoot)
                    }
                    fragment.presenter.showDashboard()
                }
            }
        }
    }
}
