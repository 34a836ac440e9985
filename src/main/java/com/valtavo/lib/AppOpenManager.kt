/*
 * Loads a single app open ad and shows it when the whole process returns to the foreground.
 * Activity lifecycle callbacks keep track of the activity that is currently visible. That activity
 * is used as the fallback place to show the ad and as the source of screen orientation for
 * loading. Loads happen only after consent is given and the Mobile Ads SDK is ready. Each show
 * path ends either in ad callbacks or in an immediate call to the dismiss listener, and then a
 * reload.
 */
package com.valtavo.lib

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager
import com.valtavo.lib.feature.naviagation.ActivationResultHandler
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.util.AdsLogger

/** Loads app open ads and shows them when the app returns to the foreground. */
class AppOpenManager(val app: App) : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Most recently started, resumed or first created activity, kept while no ad is showing;
     * showAd falls back to it and loadAd reads its orientation.
     */
    var currentActivity: Activity? = null
    /**
     * The one prefetched ad; a successful load replaces it, and a show that throws sets it to
     * null.
     */
    @JvmField var loadedAd: AppOpenAd? = null
    /**
     * Orientation the cached ad was requested for; -1 matches no Configuration value, so the first
     * loadAd always sends a request.
     */
    var orientation = -1

    /**
     * Registering here means constructing the manager is enough to start tracking activities and
     * process foreground events.
     */
    init {
        app.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun loadAd() {
        val adUnitId = app.getString(R.string.admob_appopen_id)
        // The consent check comes before the readiness check, so without consent no retry is
        // queued.
        if (!GoogleMobileAdsConsentManager.canRequestAds()) {
            return
        }
        // When the Mobile Ads SDK is not ready yet, the load is run again later.
        if (!App.runWhenMobileAdsReady {
                loadAd()
            }) {
            return
        }
        // With no tracked activity, the load assumes portrait.
        val currentOrientation =
            if (currentActivity == null)
                Configuration.ORIENTATION_PORTRAIT
            else currentActivity!!.resources.configuration.orientation
        // Example: an ad loaded in portrait stores 1; after rotating to landscape the current
        // value is 2, 1 != 2, so a fresh ad is requested.
        if (loadedAd == null || orientation != currentOrientation) {
            // Captured now so the callback records the orientation of this request, even if the
            // device rotates before the load completes.
            val requestedOrientation = currentOrientation
            val adRequest: AdRequest = AdRequest.Builder(adUnitId).build()
            val adLoadCallback: AdLoadCallback<AppOpenAd> =
                object : AdLoadCallback<AppOpenAd> {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        loadedAd = ad
                        orientation = requestedOrientation
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        AdsLogger.logLoadError(loadAdError)
                    }
                }
            AppOpenAd.load(adRequest, adLoadCallback)
        }
    }

    fun showAd(activity: Activity?, dismissListener: ActivationResultHandler?) {
        val adUnitId = app.getString(R.string.admob_appopen_id)
        // The passed activity is preferred, then the tracked one, and each must be neither
        // finishing nor destroyed.
        val showActivity = if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            activity
        } else if (currentActivity != null &&
            !currentActivity!!.isFinishing && !currentActivity!!.isDestroyed
        ) {
            currentActivity
        } else {
            null
        }

        // Every exit that shows no ad still calls the listener and starts a prefetch, so callers
        // waiting on the flow always get control back.
        if (!GoogleMobileAdsConsentManager.canRequestAds()) {
            // Ensure callback doesn't hang if ads can't be shown.
            notifyDismissed(dismissListener)
            // Still try to prefetch for later.
            loadAd()
            return
        }
        if (showActivity == null) {
            notifyDismissed(dismissListener)
            loadAd()
            return
        }

        val currentLoadedAd = loadedAd
        // The shared isAdShowing flag stops a second ad from opening over one already on screen.
        if (!isAdShowing && currentLoadedAd != null) {
            App.lastAdShowTime = System.currentTimeMillis()
            currentLoadedAd.adEventCallback = AdsLogger.wrapAppOpenCallback(adUnitId, object : AppOpenAdEventCallback {
                override fun onAdDismissedFullScreenContent() {
                    // Both outcomes are handed to AppOpenDismissRunnable on the main thread, with
                    // 0 for dismissal and 1 for a failure to show.
                    App.runOnMainThread(AppOpenDismissRunnable(this@AppOpenManager, dismissListener, 0))
                }

                override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                    App.runOnMainThread(AppOpenDismissRunnable(this@AppOpenManager, dismissListener, 1))
                }

                override fun onAdShowedFullScreenContent() {
                    isAdShowing = true
                }
            })
            // Set before show() so that activity callbacks fired while the ad opens do not replace
            // currentActivity.
            isAdShowing = true
            try {
                currentLoadedAd.show(showActivity)
            } catch (e: RuntimeException) {
                // Recover from SDK runtime failures and allow future opportunities.
                loadedAd = null
                isAdShowing = false
                notifyDismissed(dismissListener)
                loadAd()
            }
        } else {
            notifyDismissed(dismissListener)
            loadAd()
        }
    }

    /**
     * Started and resumed events both update the tracked activity, but only while no ad is
     * showing.
     */
    override fun onActivityResumed(activity: Activity) {
        if (!isAdShowing) {
            currentActivity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (!isAdShowing) {
            currentActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Identity comparison clears the reference only when the tracked activity itself is
        // destroyed, so it is not held after destruction.
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A newly created activity is tracked only if nothing else is, so a background creation
        // does not replace the visible one.
        if (currentActivity == null) {
            currentActivity = activity
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Process-level start, which fires when the app comes back to the foreground; the ad is shown
     * only over a NavigationActivity that agrees to it.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (currentActivity is NavigationActivity) {
            if ((currentActivity as NavigationActivity).shouldShowAppOpenAd()) {
                showAd(currentActivity, null)
            }
        }
    }

    /** Notified when the app open ad flow has finished.  */
    interface AdDismissListener {
        fun onDismissed()
    }

    interface DismissListener

    companion object {
        /**
         * Held in the companion, so every manager instance and outside code read the same flag.
         */
        @JvmField var isAdShowing: Boolean = false

        @JvmStatic fun notifyDismissed(listener: AdDismissListener?) {
            listener?.onDismissed()
        }
    }
}
