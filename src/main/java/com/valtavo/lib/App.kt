/*
 * Boots the process and holds the state that the app's screens, services and data layer share.
 * onCreate runs a fixed sequence: it sets up lifecycle observation and analytics, sets the static
 * instance, runs Dagger injection, sets up consent, hands the app to the shadowsocks Core,
 * migrates stored config and ACL files, creates notification channels and routes RxJava errors.
 * Process lifecycle callbacks record when the app goes to the background, and restart it through
 * the splash screen after a long absence. The companion holds plain static flags and the cached
 * ads, plus the ad loaders. Each loader checks consent and then calls runWhenMobileAdsReady, which
 * either lets the load go ahead or queues a task and starts SDK initialisation at most once per
 * process.
 */
package com.valtavo.lib


import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Log
import android.webkit.WebView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration

import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.Acl
import com.github.shadowsocks.database.KeyValuePair
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.DirectBoot
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valtavo.lib.analytics.FirebaseAnalyticsHelper
import com.valtavo.lib.consent.ConsentModeHelper
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager
import com.valtavo.lib.data.firestore.FirestoreDataSource
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.naviagation.ProRewardListener
import com.valtavo.lib.feature.splash.SplashActivity
import com.valtavo.lib.injection.DaggerAppComponent
import com.valtavo.lib.util.AdsLogger
import com.valtavo.lib.util.MotionEventGuard

import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import dagger.android.HasServiceInjector

import io.reactivex.plugins.RxJavaPlugins

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketException
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import shared.CoreConfigurer

import timber.log.Timber

/**
 * Application entry point; holds process-wide ad and VPN state.
 */
open class App : MultiDexApplication(), HasActivityInjector, HasServiceInjector, LifecycleObserver,
    DefaultLifecycleObserver, Configuration.Provider {
    /**
     * Wall-clock millis set by onStop when the process goes to the background; 0 means there is no
     * absence to measure, and onStart resets it to 0 after its check.
     */
    var lastStopTime: Long = 0
    /**
     * Filled by the DaggerAppComponent inject call in onCreate; as a lateinit field, reading it
     * before that line throws.
     */
    @Inject
    lateinit var activityInjector: DispatchingAndroidInjector<Activity>

    @Inject
    lateinit var serviceInjector: DispatchingAndroidInjector<Service>

    /**
     * Injected in onCreate and passed straight to ConsentModeHelper.init, which is why the
     * injection line comes before the consent setup.
     */
    @Inject
    lateinit var settingPreferences: SettingPreferences

    /**
     * Created in onCreate just before onInitHook, so an overriding hook can already use it.
     */
    lateinit var appOpenManager: AppOpenManager

    override fun activityInjector() = activityInjector
    override fun serviceInjector() = serviceInjector

    /**
     * WorkManager reads this through Configuration.Provider; the only setting is DEBUG-level
     * logging.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.DEBUG)
            .build()

    /**
     * Empty here; an override runs in onCreate after instance and appOpenManager are set but
     * before Dagger injection, so injected fields are not usable inside it yet.
     */
    open fun onInitHook() {}

    /**
     * Looks up this process's name by matching the current pid against the running process list;
     * returns null when no entry matches. onCreate uses it to tell a secondary process apart from
     * the main one.
     */
    open fun getCurrentProcessName(app: App): String? {
        val activityManager = app.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in activityManager.runningAppProcesses) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName
            }
        }
        return null
    }

    override fun onConfigurationChanged(configuration: android.content.res.Configuration) {
        super.onConfigurationChanged(configuration)
        // Rebuilds Core's notification channels after every system configuration change, as
        // onCreate also does once at start.
        Core.updateNotificationChannels()
    }

    override fun onCreate() {
        super<MultiDexApplication>.onCreate()
        // Registers this object for process-wide lifecycle events, which drive onStart and onStop
        // below rather than any single activity's lifecycle.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Callbacks apply only to activities created after this registration, so it comes before
        // any activity can start.
        registerActivityLifecycleCallbacks(MotionEventGuard.LifecycleCallbacks())

        FirebaseAnalyticsHelper.appContext.set(applicationContext)
        FirebaseAnalytics.getInstance(this)

        MultiDex.install(this)
        // From here on getAppContext, getStringResource and isAdFree resolve through this object;
        // before it, isAdFree answers false and getAppContext falls back to the given context.
        instance = this
        appOpenManager = AppOpenManager(this)
        onInitHook()
        try {
            // From API 28 one WebView data directory cannot be shared by two processes, so a
            // process whose name differs from the package name gets its own suffix. Any exception
            // here, including a null name, is swallowed so startup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val process = getCurrentProcessName(this)
                if (packageName != process) WebView.setDataDirectorySuffix(process!!)
            }
        } catch (ignored: Exception) {
        }
        // Fills activityInjector, serviceInjector and settingPreferences; every use of those
        // fields must come after this line.
        DaggerAppComponent.builder().applicationInject(this).build().inject(this)

        GoogleMobileAdsConsentManager.appContext = applicationContext

        // Needs settingPreferences, so it has to follow the injection above.
        ConsentModeHelper.init(applicationContext, settingPreferences)

        // Core.deviceStorage below relies on Core.app and Core.configureIntent, so they are set first.
        Core.app = this
        Core.configureIntent = CoreConfigurer(0)
        // Two one-off migrations: config.db is moved into Core's device storage, and a user ACL
        // file left in noBackupFilesDir is copied into the Acl file and then deleted. Any failure
        // in either is swallowed, so startup continues.
        try {
            if (Core.app != null) {
                Core.deviceStorage.moveDatabaseFrom(this, "config.db")
            }
            val customRulesUser = File(noBackupFilesDir, "custom-rules-user" + ".acl")
            // The source file is deleted once its text is written, so this branch only runs while
            // the old file still exists; an unreadable file is left in place.
            if (customRulesUser.canRead()) {
                Acl.getFile("custom-rules-user").writeText(customRulesUser.readText())
                customRulesUser.delete()
            }
        } catch (ignored: Exception) {
        }

        // Turns on kotlinx.coroutines debug mode for the whole process, and Timber logs to Logcat
        // from here on, in every build.
        System.setProperty("kotlinx.coroutines.debug", "on")
        Timber.plant(Timber.DebugTree())

        // Only runs the DirectBoot step when DataStore.directBootAware holds and the user is
        // unlocked, since credential-protected storage is unreadable before unlock.
        if (DataStore.directBootAware && (Core.user as UserManager).isUserUnlocked) DirectBoot.flushTrafficStats()
        // The stored assetUpdateTime is compared with the package's lastUpdateTime, and the ACL
        // assets are refreshed whenever they differ. A missing pair yields -1, which differs from
        // any real lastUpdateTime, so the copy runs.
        val assetUpdatePair: KeyValuePair? = DataStore.publicStore.kvPairDao.get("assetUpdateTime")
        val assetUpdateTime = assetUpdatePair?.long ?: -1L
        if (assetUpdateTime != (Core.packageInfo as PackageInfo).lastUpdateTime) {
            val am = assets
            try {
                // Every file under assets/acl is copied by name into
                // Core.deviceStorage.noBackupFilesDir, overwriting an earlier copy; an IOException
                // stops the loop and is only logged.
                for (path in am.list("acl")!!) am.open("acl/$path").use { input ->
                    FileOutputStream(
                        File(
                            Core.deviceStorage.noBackupFilesDir,
                            path
                        )
                    ).use { output -> input.copyTo(output) }
                }
            } catch (e: IOException) {
                Timber.w(e)
            }
            // Posted to the main looper 500 ms later, and only on this asset-refresh path.
            Handler(Looper.getMainLooper()).postDelayed(androidx.room.AppTask(8), 500)
        }
        Core.updateNotificationChannels()
        // Both the RxJava 2 and RxJava 3 global handlers go to handleRxError, so errors that
        // neither library can deliver are filtered there. Without a handler, RxJava passes them to
        // the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler { handleRxError(it) }
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler { handleRxError(it) }

        // NotificationChannel exists only from API 26. Two channels are built through
        // VpnSystemUtils, each gets a title and description from string resources and its light
        // settings, and each is then registered with the NotificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannelWarnings =
                VpnSystemUtils.createBackgroundChannel(getString(2132017269))
            notificationChannelWarnings.description =
                getString(2132017267)
            VpnSystemUtils.disableChannelLights(notificationChannelWarnings)
            VpnSystemUtils.setChannelLightGray(notificationChannelWarnings)
            notificationManager.createNotificationChannel(notificationChannelWarnings)

            val notificationChannelUpdate =
                VpnSystemUtils.createStatusChannel(getString(2132017270))
            notificationChannelUpdate.description =
                getString(2132017268)
            VpnSystemUtils.enableChannelLights(notificationChannelUpdate)
            VpnSystemUtils.setChannelLightBlue(notificationChannelUpdate)
            notificationManager.createNotificationChannel(notificationChannelUpdate)

        }

        Random().nextInt(5)

        // Firebase is initialised here explicitly, and Crashlytics collection is switched on for
        // every run.
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(true)
    }

    // When the app is resumed after >=3 hours in the background, force a
    // fresh start by restarting through the splash screen.
    override fun onStart(owner: LifecycleOwner) {
        // lastStopTime > 0 skips the check on the process's first start. Example: stopped at t and
        // started again at t + 3 h 1 min gives 10,860,000 ms, which is at least 10,800,000, so the
        // app restarts; a 2 h absence only resets the timestamp.
        if (lastStopTime > 0 &&
            System.currentTimeMillis() - lastStopTime >= MAX_BACKGROUND_MILLIS
        ) {
            val intent = Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            // Ends this process right after the splash start is requested, so none of the
            // companion's static flags carry over into the fresh start.
            java.lang.Runtime.getRuntime().exit(0)
        }
        // Cleared so a later start is not measured against an old stop.
        lastStopTime = 0
    }

    // Record the moment the app went to the background to measure how long it stays away.
    override fun onStop(owner: LifecycleOwner) {
        lastStopTime = System.currentTimeMillis()
    }

    /**
     * Marker interfaces with no members; loadNativeAd passes an empty anonymous
     * OnNativeAdLoadedListener to loadNativeAdWithOptions.
     */
    interface OnNativeAdLoadedListener

    interface OnRewardedAdLoadedCallback

    /**
     * Static state shared by activities, ad SDK callbacks and the data layer. Only
     * mobileAdsInitStarted (atomic), mobileAdsInitialized (volatile) and pendingRunnables (guarded
     * by initLock) have any thread coordination; all the other fields are plain statics.
     */
    companion object {
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms.
         */
        private const val MAX_BACKGROUND_MILLIS: Long = 3L * 60 * 60 * 1000 // 3 hours

        /**
         * Set in onCreate and null before then; getAppContext and isAdFree handle null, while
         * isTelevision needs it set.
         */
        @JvmField var instance: App? = null
        @JvmField var navigationActivity: NavigationActivity? = null
        @JvmField var selectedServer: Server? = null

        @JvmField var currentProfileName: String = ""
        @JvmField var lastProfileId: Long? = null
        @JvmField var vpnConnected: Boolean = false
        @JvmField var vpnConnecting: Boolean = false
        @JvmField var selectedServerIp: String = ""
        @JvmField var serverSelected: Boolean = false
        @JvmField var adsLoaded2: Boolean = false
        @JvmField var adsShown: Boolean = false
        @JvmField var firstLaunch: Boolean = true
        @JvmField var adsReady: Boolean = true
        @JvmField var consentEnabled: Boolean = true
        @JvmField var crashReportingEnabled: Boolean = true
        @JvmField var splashShown: Boolean = false
        @JvmField var serverListLoaded: Boolean = false
        @JvmField var proxyRunning: Boolean = false
        @JvmField var reconnecting: Boolean = false
        @JvmField var trafficWarning: Boolean = false
        @JvmField var planPrice: String = "0"
        @JvmField var appOpenAdShown: Boolean = false
        @JvmField var appOpenAdLoading: Boolean = false
        @JvmField var rewardedAdShown: Boolean = false
        @JvmField var nativeAdShown: Boolean = false
        @JvmField var interstitialLoading: Boolean = false
        /**
         * compareAndSet in initMobileAds flips this false to true, so only the first call that
         * passes the TV and consent checks starts the init thread.
         */
        @JvmField val mobileAdsInitStarted = AtomicBoolean(false)
        /**
         * Volatile, so the unlocked check in runWhenReady sees a write made by another thread.
         */
        @JvmField @Volatile var mobileAdsInitialized: Boolean = false
        /**
         * Guards pendingRunnables and the second check of mobileAdsInitialized in runWhenReady.
         */
        @JvmField val initLock = Any()
        /**
         * Actions that runWhenReady queues while the SDK is not yet marked initialized.
         */
        @JvmField val pendingRunnables = ArrayList<Runnable>()
        @JvmField var interstitialLoading2: Boolean = false
        /**
         * The single cached native ad, replaced on every successful load in
         * loadNativeAdWithOptions; loadNativeAd only starts a load while this is null.
         */
        @JvmField var nativeAd: NativeAd? = null
        @JvmField var rewardedAd: RewardedAd? = null
        @JvmField var rewardedAd2: RewardedAd? = null
        @JvmField var rewardedLoadFailed: Boolean = false
        /**
         * RewardedAdLoadCallback adds one per failed load; once it reaches 5, loadRewardedAd stops
         * scheduling loads.
         */
        @JvmField var rewardedRetryCount: Int = 0
        @JvmField var interstitialRetryCount: Int = 0
        @JvmField var rewardedLoadFailed2: Boolean = false
        @JvmField var rewardedRetryCount2: Int = 0
        @JvmField var nativeRetryCount: Int = 0
        @JvmField var interstitialAd: InterstitialAd? = null
        @JvmField var interstitialAd2: InterstitialAd? = null
        @JvmField var interstitialAdCallback: InterstitialAdEventCallback? = null
        @JvmField var interstitialAdCallback2: InterstitialAdEventCallback? = null
        @JvmField var isConnected: Boolean = false
        @JvmField var lastAdLoadTime: Long = 0
        @JvmField var lastAdShowTime: Long = 0
        @JvmField var adsEnabled: Boolean = false
        @JvmField var isTvDevice: Boolean = false
        @JvmField var appVersionName: String = "1.0"

        @JvmField var contentHash: String? = null

        @JvmField var contentHash2: String? = null

        @JvmField var adsInitialized: Boolean = false
        @JvmField var proInfo: Triple<String?, String?, String?> = Triple(null, null, null)
        @JvmField var emptyBytes: ByteArray = byteArrayOf()

        // Set by the splash pro check: true when the last billing answer was an error.
        @JvmField var billingError: Boolean = false
        // True for an install from the APK download page: updates then open that page, not the store.
        @JvmField var sideloaded: Boolean = false
        // Data layer (RepositoryImpl, RefreshCheck): read the store instead of the REST API; API
        // error retry guards; ad settings freshly fetched this run; app id of an activated code;
        // server list request/refresh flags.
        @JvmField var firestoreFallback: Boolean = false
        @JvmField var apiErrorRetried: Boolean = false
        @JvmField var configReloaded: Boolean = false
        @JvmField var adSettingsFresh: Boolean = false
        @JvmField var appIdBytes: ByteArray = byteArrayOf()
        @JvmField var serversRequested: Boolean = false
        @JvmField var serversRefreshing: Boolean = false
        @JvmField var forceServerRefresh: Boolean = false
        @JvmField var serverListUpdated: Boolean = false
        // A pro (paid) user: no ads and no consent form. Reads the subscription status the
        // repository stores (1 = pro); false until onCreate has set instance.
        @JvmStatic
        fun isAdFree(): Boolean = instance?.let { Preferences(it).subscriptionStatus == 1 } ?: false
        // Dashboard: log tag; config decryption key (an empty one sends the dashboard back to the
        // splash screen); a cancelled connect; the purchase triple the pro re-check sends; a
        // pending shortcut connect; a server-list refresh asked for; reserve-address mode; the
        // server to reselect on resume; the timer circle's angle; the unofficial-build nag
        // switched off; the unofficial dialog's alternative theme.
        @JvmField var TAG: String = "App"
        @JvmField var configKey: ByteArray? = null
        @JvmField var disconnectRequested: Boolean = false
        @JvmField var ipInfo: Triple<String?, String?, String?> = Triple(null, null, null)
        // True from the process start until the dashboard's first server list has run the start
        // options (connect on start, start server); the shortcut actions set it again.
        @JvmField var pendingConnect: Boolean = true
        @JvmField var refreshRequested: Boolean = false
        @JvmField var reserveMode: Boolean = false
        @JvmField var restoreServer: Boolean = false
        @JvmField var timerAngle: Long? = null
        @JvmField var unofficialAllowed: Boolean = false
        @JvmField var alternativeTheme: Boolean = false
        // Banner offer screen (BannerActivity): the title shown above the PRO offer.
        @JvmField var bannerTitle: String = ""
        @JvmField var configVersion: String = "22"

        /**
         * Loads the second interstitial slot. Before the SDK is ready, runWhenMobileAdsReady
         * queues an AdLoadTask and returns false, so takeIf yields null and nothing loads now.
         * Once ready, it loads only when no second interstitial is cached or loading. The loading
         * flag is cleared in both callbacks and on a thrown exception, and a failure posts a retry
         * task after 5 s.
         */
        @JvmStatic
        fun loadInterstitialAd2(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            val interstitialId2 = getStringResource(2132017585, containerAppContext) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            // The let block runs only when the call returned true; when it returned false, the
            // queued task is the only follow-up.
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 4)).takeIf { it }?.let {
                if (interstitialAd2 == null && !interstitialLoading2) {
                    try {
                        // Set before the load call, so a second call made while the request is in
                        // flight skips the load.
                        interstitialLoading2 = true
                        InterstitialAd.load(AdRequest.Builder(interstitialId2).build(), object : AdLoadCallback<InterstitialAd> {
                            override fun onAdFailedToLoad(e: LoadAdError) {
                                // The slot is cleared along with the flag, so the delayed retry
                                // passes the null and loading checks.
                                interstitialAd2 = null
                                interstitialLoading2 = false
                                AdsLogger.logLoadError(e)

                                try {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        androidx.profileinstaller.AdLoadTask(containerAppContext, 10),
                                        5000L
                                    )
                                } catch (innerException: Exception) {
                                    innerException.printStackTrace()
                                }
                            }

                            override fun onAdLoaded(loadedAd: InterstitialAd) {
                                interstitialLoading2 = false
                                // Other code reads this field to show the ad; the logger is
                                // attached with interstitialAdCallback2 as it stands at load time.
                                interstitialAd2 = loadedAd
                                loadedAd.getResponseInfo()
                                AdsLogger.attachInterstitialLogger(
                                    interstitialAd2,
                                    "INTERSTITIAL_2",
                                    interstitialAdCallback2
                                )
                            }
                        })
                    } catch (exception: Exception) {
                        interstitialLoading2 = false
                        exception.printStackTrace()
                    }
                }
            }
        }

        // Run on the calling thread if it is the main thread, otherwise post to the main thread.
        @JvmStatic
        fun runOnMainThread(action: Runnable) {
            // Runs the action synchronously on the main thread, so a main-thread caller sees its
            // effects before this returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                Handler(Looper.getMainLooper()).post(action)
            }
        }

        // Run the action now if the SDK is ready; otherwise queue it and ensure init starts.
        @JvmStatic
        fun runWhenReady(action: Runnable) {
            // Unlocked fast path first, then the flag is checked again under initLock before
            // queueing, so a change between the first check and taking the lock is still seen.
            if (mobileAdsInitialized) {
                runOnMainThread(action)
                return
            }
            synchronized(initLock) {
                if (mobileAdsInitialized) {
                    runOnMainThread(action)
                    return
                }
                pendingRunnables.add(action)
            }
            // Called every time an action is queued; once init has started, the compareAndSet
            // there makes repeat calls do nothing.
            initMobileAds(instance)
        }

        // Returns true when the SDK init has happened, otherwise queues the runnable
        // for execution after init and kicks init off if needed.
        @JvmStatic
        fun runWhenMobileAdsReady(action: Runnable): Boolean {
            // On true the action is neither run nor queued, so the caller must do the load itself.
            // On false the queued action stands in for it.
            if (mobileAdsInitialized) return true
            runWhenReady(action)
            return false
        }

        /**
         * Hashes the installed APK file at sourceDir with SHA-256, writes it as uppercase hex and
         * keeps the first 16 characters. The 32-byte digest gives 64 hex characters, cut to 16. A
         * missing path or any exception yields an empty string.
         */
        @JvmStatic
        fun getBuildContentHash(app: Context): String {

            val sourceDir = app.applicationInfo.sourceDir ?: return ""
            try {
                val md = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(8192)
                FileInputStream(sourceDir).use { fis ->
                    var read: Int
                    // Reads in 8 KB chunks until read returns -1 at the end of the file.
                    while (fis.read(buffer).also { read = it } > 0) {
                        md.update(buffer, 0, read)
                    }
                }
                val digest = md.digest() ?: return ""
                val hex = StringBuilder(digest.size * 2)
                for (b in digest) {
                    // The and 0xFF keeps a negative byte from being sign-extended: byte -1 prints
                    // as FF, not FFFFFFFF.
                    hex.append(String.format("%02X", b.toInt() and 0xFF))
                }
                val result = hex.toString()
                return result.substring(0, minOf(16, result.length))
            } catch (e: Exception) {
                Log.e("App", "getBuildContentHash", e)
                return ""
            }
        }

        @JvmStatic
        fun handleRxError(t: Throwable) {
            // Example: an UndeliverableException wrapping a SocketException gives root =
            // SocketException, which the next check drops.
            val root = if ((t is io.reactivex.rxjava3.exceptions.UndeliverableException || t is  io.reactivex.exceptions.UndeliverableException) && t.cause != null) t.cause!! else t
            if (root is IOException
                || root is SocketException
                || root is InterruptedException
                || FirestoreDataSource.isOffline(root)
            ) return
            if (root is NullPointerException || root is IllegalArgumentException) {
                Thread.currentThread().uncaughtExceptionHandler!!.uncaughtException(Thread.currentThread(), root)
            } else if (root is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler!!
                    .uncaughtException(Thread.currentThread(), root)
            }
        }

        /**
         * Follows loadInterstitialAd2 step for step for the same second slot; only the AdLoadTask
         * arguments for the queued and retry tasks differ.
         */
        @JvmStatic
        fun reloadInterstitialAd2(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            val interstitialId2 = getStringResource(2132017585, containerAppContext) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 5)).takeIf { it }?.let {
                if (interstitialAd2 == null && !interstitialLoading2) {
                    try {
                        interstitialLoading2 = true
                        InterstitialAd.load(AdRequest.Builder(interstitialId2).build(), object : AdLoadCallback<InterstitialAd> {
                            override fun onAdFailedToLoad(e: LoadAdError) {
                                interstitialLoading2 = false
                                interstitialAd2 = null
                                AdsLogger.logLoadError(e)

                                try {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        androidx.profileinstaller.AdLoadTask(containerAppContext, 12),
                                        5000L
                                    )
                                } catch (innerException: Exception) {
                                    innerException.printStackTrace()
                                }
                            }

                            override fun onAdLoaded(loadedAd: InterstitialAd) {
                                interstitialLoading2 = false
                                interstitialAd2 = loadedAd
                                loadedAd.getResponseInfo()
                                AdsLogger.attachInterstitialLogger(interstitialAd2, "INTERSTITIAL_2", interstitialAdCallback2)
                            }
                        })
                    } catch (exception: Exception) {
                        interstitialLoading2 = false
                        exception.printStackTrace()
                    }
                }
            }
        }

        /**
         * Does not load here. Once the SDK is ready, it posts an AdSetupRunnable with the rewarded
         * unit after 1 s, or after 15 s when the last load failed. RewardedAdLoadCallback calls
         * back into this method on failure, which makes a retry loop that ends at a count of 5.
         */
        @JvmStatic
        fun loadRewardedAd(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            // A null context still resolves through instance; if no context can be found, the
            // method ends here.
            val rewardedId = getStringResource(2132018121, null) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 8)).takeIf { it }?.let {
                // A return inside the inline let leaves loadRewardedAd itself, so no further load
                // is posted.
                if (rewardedRetryCount >= 5) return
                Handler(Looper.getMainLooper()).postDelayed(
                    AdSetupRunnable(containerAppContext, 0, rewardedId),
                    if (rewardedLoadFailed) 15000L else 1000L
                )
            }
        }

        // Loads the interstitial unless one is already cached or a load is in flight.
        @JvmStatic
        fun loadInterstitialAd(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            val interstitialId = getStringResource(2132017586, containerAppContext) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            // Before SDK init this only queues an AdLoadTask; the load below runs on a later call
            // once runWhenMobileAdsReady returns true.
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 3)).takeIf { it }?.let {
                if (interstitialAd == null && !interstitialLoading) {
                    try {
                        interstitialLoading = true
                        InterstitialAd.load(AdRequest.Builder(interstitialId).build(), object : AdLoadCallback<InterstitialAd> {
                            override fun onAdFailedToLoad(e: LoadAdError) {
                                interstitialLoading = false
                                interstitialAd = null
                                AdsLogger.logLoadError(e)

                                try {
                                    // Any exception while posting the retry is swallowed.
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        androidx.profileinstaller.AdLoadTask(containerAppContext, 9),
                                        5000L
                                    )
                                } catch (innerException: Exception) {}
                            }

                            override fun onAdLoaded(loadedAd: InterstitialAd) {
                                interstitialLoading = false
                                interstitialAd = loadedAd
                                loadedAd.getResponseInfo()
                                AdsLogger.attachInterstitialLogger(
                                    interstitialAd,
                                    "INTERSTITIAL",
                                    interstitialAdCallback
                                )
                            }
                        })
                    } catch (exception: Exception) {
                        interstitialLoading = false
                        exception.printStackTrace()
                    }
                }
            }
        }

        // Same as loadInterstitialAd, with its own retry tasks.
        @JvmStatic
        fun reloadInterstitialAd(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            val interstitialId = getStringResource(2132017586, containerAppContext) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            // Queues a different AdLoadTask than loadInterstitialAd does, and its failure retry
            // posts another one as well.
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 7)).takeIf { it }?.let {

                if (interstitialAd == null && !interstitialLoading) {
                    try {
                        interstitialLoading = true
                        InterstitialAd.load(AdRequest.Builder(interstitialId).build(), object : AdLoadCallback<InterstitialAd> {
                            override fun onAdFailedToLoad(e: LoadAdError) {
                                interstitialLoading = false
                                interstitialAd = null
                                AdsLogger.logLoadError(e)

                                try {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        androidx.profileinstaller.AdLoadTask(containerAppContext, 11),
                                        5000L
                                    )
                                } catch (innerException: Exception) {
                                    innerException.printStackTrace()
                                }
                            }

                            override fun onAdLoaded(loadedAd: InterstitialAd) {
                                interstitialLoading = false
                                interstitialAd = loadedAd
                                loadedAd.getResponseInfo()
                                AdsLogger.attachInterstitialLogger(
                                    interstitialAd,
                                    "INTERSTITIAL",
                                    interstitialAdCallback
                                )
                            }
                        })
                    } catch (exception: Exception) {
                        interstitialLoading = false
                        exception.printStackTrace()
                    }
                }
            }
        }

        @JvmStatic
        fun isTelevision(): Boolean {
            val pm = instance!!.packageManager
            return pm.hasSystemFeature("android.hardware.type.television") ||
                    pm.hasSystemFeature("android.software.leanback")
        }

        // Prefer the Application object; otherwise fall back to the given context's
        // application context, or the context itself.
        @JvmStatic
        fun getAppContext(context: Context?): Context? {
            // Once onCreate has run, the given context is ignored.
            instance?.let { return it }
            if (context == null) return null
            return try {
                context.applicationContext ?: context
            } catch (ignored: Exception) {
                null
            }
        }

        @JvmStatic
        fun getStringResource(resId: Int, context: Context?): String? {
            val resolvedContext = getAppContext(context) ?: return null
            return try {
                resolvedContext.getString(resId)
            } catch (ignored: Exception) {
                null
            }
        }

        @JvmStatic
        fun initMobileAds(context: Context?) {
            if (isTelevision()) return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            val containerAppContext = getAppContext(context) ?: return
            val appId = containerAppContext.getString(2132017211)

            if (mobileAdsInitStarted.compareAndSet(false, true)) {
                Thread(AdSetupRunnable(containerAppContext, 1, appId), "MobileAdsInit").start()
            }
        }

        /**
         * Rewarded load for the pro listener, with its own failure flag and counter. Before SDK
         * init it queues an AdSetupRunnable with the listener and returns. Once ready, it posts an
         * AdLoadRunnable unless 5 failures have already been counted. ProRewardedAdLoadCallback
         * calls back into this method on failure.
         */
        @JvmStatic
        fun loadRewardedAdForPro(context: Context?, listener: ProRewardListener?) {
            val containerAppContext = getAppContext(context) ?: return
            val rewardedId2 = getStringResource(2132018120, null) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            if (!runWhenMobileAdsReady(AdSetupRunnable(containerAppContext, listener))) return
            if (rewardedRetryCount2 >= 5) return
            // Example: after a failed load the flag is true and the next try waits 15000 ms; a
            // success clears the flag, so the next wait is 1000 ms.
            val delay = if (rewardedLoadFailed2) 15000L else 1000L
            Handler(Looper.getMainLooper()).postDelayed(
                AdLoadRunnable(rewardedId2, containerAppContext, listener),
                delay
            )
        }

        // Loads the single cached native ad unless one is already present.
        @JvmStatic
        fun loadNativeAd(context: Context?) {
            val containerAppContext = getAppContext(context) ?: return
            val nativeId = getStringResource(2132017799, null) ?: return
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            // The load itself goes through loadNativeAdWithOptions, which checks consent and
            // readiness again.
            runWhenMobileAdsReady(androidx.profileinstaller.AdLoadTask(containerAppContext, 6)).takeIf { it }?.let {
                if (nativeAd == null) {
                    loadNativeAdWithOptions(containerAppContext, nativeId, object : OnNativeAdLoadedListener {})
                }
            }
        }

        // Requests a native ad with custom video options and caches it on success.
        @JvmStatic
        fun loadNativeAdWithOptions(adContext: Context, adUnitId: String, listener: OnNativeAdLoadedListener) {
            if (!GoogleMobileAdsConsentManager.canRequestAds()) return
            // If the SDK is not ready, an AdLoadRunnable for this unit is queued and nothing is
            // requested now.
            if (!runWhenMobileAdsReady(AdLoadRunnable(adContext, adUnitId, listener))) return

            try {
                val optionsBuilder = VideoOptions.Builder()
                // Video starts muted.
                optionsBuilder.setStartMuted(true)
                val options = optionsBuilder.build()
                val builder = NativeAdRequest.Builder(adUnitId, listOf(NativeAd.NativeAdType.NATIVE))
                builder.setVideoOptions(options)
                val build = builder.build()
                NativeAdLoader.load(build, object : NativeAdLoaderCallback {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // A failure is only logged; no retry is scheduled here.
                        AdsLogger.logLoadError(adError)
                    }

                    override fun onNativeAdLoaded(loadedAd: NativeAd) {
                        loadedAd.getResponseInfo()
                        AdsLogger.attachNativeLogger(
                            loadedAd,
                            adUnitId
                        )
                        // Replaces any cached native ad.
                        nativeAd = loadedAd
                    }
                })
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }
}
