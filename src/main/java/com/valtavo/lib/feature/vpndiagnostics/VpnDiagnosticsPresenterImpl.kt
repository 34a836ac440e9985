/*
 * Drives the VPN diagnostics screen. It checks one protocol, or all three, against the test server
 * from the stored ad settings, keeps each protocol's detailed status in protocolResults, rates it,
 * and pushes status, scores and button state to the view. It also checks a list of services and a
 * single website through ServiceChecker, and in auto mode stores the best protocol from
 * DiagnosticsCache as the selected one. Every new check, cancelChecks and onDestroy increment
 * checkId, and result callbacks carry the id they were created with, so results from a replaced or
 * cancelled run are dropped. After a full run a delayed cache refresh is posted on the main
 * Handler, and a new check, onPause or onDestroy removes it again.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.feature.base.BasePresenter
import com.valtavo.lib.injection.qualifier.ApplicationContext
import com.valtavo.lib.util.Protocol
import io.reactivex.disposables.CompositeDisposable
import java.net.URI
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VpnDiagnosticsPresenterImpl @Inject constructor(
    private val repository: Repository,
    private val settingPreferences: SettingPreferences,
    @ApplicationContext val context: Context
) : BasePresenter<VpnDiagnosticsView>(), 
    VpnDiagnosticsPresenter {
    
    /**
     * The one checker of the current run. Each new check cancels the previous checker before
     * replacing it, and cancelChecks and onDestroy cancel and drop it.
     */
    private var protocolChecker: VpnProtocolChecker? = null
    /**
     * Coroutine of the service-list check, cancelled by a new services click, cancelChecks and
     * onDestroy.
     */
    private var checkJob: kotlinx.coroutines.Job? = null
    /**
     * Stays null until setNetworkStateProvider is called, and is handed as it is at that moment to
     * each new checker.
     */
    private var networkStateProvider: NetworkStateProvider? = null
    
    private val diagnosticsCache: DiagnosticsCache by lazy { DiagnosticsCache(context) }
    private val serviceChecker: ServiceChecker by lazy { ServiceChecker(context) }
    
    // Кэш для результатов проверки всех трех протоколов
    @JvmField val protocolResults = mutableMapOf<Protocol, VpnProtocolChecker.DetailedStatus>()
    
    // ID текущей проверки для защиты от race condition при отмене
    // Изменяется при каждой отмене/новой проверке, все callbacks проверяют этот ID
    @JvmField var checkId: Int = 0
    
    // Handler для выполнения неблокирующих задержек на главном потоке
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The refresh runnable still posted on mainHandler, or null; it is kept so it can be removed
     * before it runs.
     */
    @JvmField var pendingRefresh: Runnable? = null

    private var progressReporter: DiagnosticsProgressReporter? = null
    var progressMode = DiagnosticsProgressMode.SINGLE_PROTOCOL
    @JvmField var currentProtocol: Protocol? = null
    @JvmField var checkInProgress = false
    private var callback: VpnDiagnosticsPresenter.Callback? = null
    
    /**
     * Removes the posted refresh, if any, so at most one is ever pending.
     */
    private fun cancelResultsRefresh() {
        pendingRefresh?.let { mainHandler.removeCallbacks(it) }
        pendingRefresh = null
    }

    /**
     * Запускает отложенное обновление результатов на главном потоке.
     */
    fun scheduleResultsRefresh() {
        cancelResultsRefresh()
        val action = Runnable {
            if (isViewAttached()) {
                view?.restoreFromCache()
            }
        }
        pendingRefresh = action
        // The view reloads from the cache half a second later; scheduling again within that time
        // replaces the earlier runnable instead of adding a second one.
        mainHandler.postDelayed(action, 500L)
    }
    
    // CompositeDisposable для управления RxJava подписками
    private val disposables = CompositeDisposable()
    
    /**
     * Обрабатывает результат проверки одного протокола при проверке всех трёх протоколов.
     * 
     * @param expectedCheckId ID проверки, для которой пришёл результат
     * @param completedCount Число уже обработанных протоколов
     */
    fun onProtocolCheckResult(
        expectedCheckId: Int,
        protocolEnum: Protocol,
        detailedStatus: VpnProtocolChecker.DetailedStatus?,
        checkStatus: VpnProtocolChecker.ProtocolCheckStatus,
        completedCount: Ref.IntRef,
        message: String?
    ) {
        // A result for a detached view is dropped, and the shared counter is then not incremented.
        if (!isViewAttached()) return
        // A result from a cancelled or replaced run carries an older id and is ignored, so it
        // cannot touch the fresh protocolResults or counter.
        if (expectedCheckId != checkId) return
        // A failed check without details still gets a placeholder status, so the protocol is
        // recorded and rated. A missing status for any other outcome stores nothing and leaves
        // rating null.
        val statusToStore = detailedStatus ?: if (checkStatus == VpnProtocolChecker.ProtocolCheckStatus.FAILED) {
            VpnProtocolChecker.DetailedStatus(
                "FAILED",
                "Not checked",
                null,
                null,
                null,
                null,
                null,
                null
            )
        } else null
        val rating = statusToStore?.let {
            protocolResults[protocolEnum] = it
            // The rating sees a copy of every status collected so far in this run, including the
            // one just stored.
            ProtocolRatingCalculator.calculateRating(protocolEnum, it, protocolResults.toMap())
        }
        // Пока проверены не все протоколы, показывается промежуточная оценка
        val finalRating = if (completedCount.element + 1 < PROTOCOL_COUNT) {
            // Used while fewer than three results have arrived. With completedCount 0 or 1 before
            // this result, 1 or 2 is below 3, so the view gets 5.0 as an interim rating; the third
            // result (2 + 1 = 3) gets the computed rating.
            5.0f
        } else {
            rating
        }
        // Read back from the map, so it is null when nothing was stored for this protocol in this
        // run.
        val finalDetailed = protocolResults[protocolEnum]
        view?.updateProtocolStatus(protocolEnum, checkStatus, message, finalDetailed, finalRating)
        // Counts this result and keeps the busy state on until the third one: counts 1 and 2 leave
        // it true, and 3 makes it false.
        checkInProgress = ++completedCount.element < PROTOCOL_COUNT
        currentProtocol = null
        updateView()

        // Runs once per run, on the third accepted result. It computes scores over all three
        // statuses, turns the check-all flag off, schedules a delayed cache refresh and, in auto
        // mode, stores the best cached protocol.
        if (completedCount.element >= PROTOCOL_COUNT) {
            checkInProgress = false
            currentProtocol = null
            updateView()
            val scores = ProtocolRatingCalculator.computeScores(protocolResults.toMap())
            scores?.let { view?.updateScores(it) }
            view?.setCheckAllInProgress(false)
            scheduleResultsRefresh()
            if (isViewAttached() && settingPreferences.autoModeEnabled) {
                // The best protocol comes from DiagnosticsCache, not from protocolResults; when it
                // is null the stored selection stays as it was.
                val bestProtocol = diagnosticsCache.getBestProtocol()
                if (bestProtocol != null) {
                    settingPreferences.selectedProtocol = bestProtocol.value
                    // The when has no else branch, so it covers every Protocol value;
                    // onAutoModeChanged uses the same names.
                    view?.showAutoSelection(when (bestProtocol) {
                        Protocol.OPENVPN -> "OpenVPN"
                        Protocol.SS -> "Shadowsocks"
                        Protocol.WG -> "WireGuard"
                    })
                }
            }
        }
    }
    
    fun updateView() {
        if (isViewAttached()) {
            view?.updateCheckButtons(checkInProgress, currentProtocol)
        }
    }
    
    override fun attachView(view: VpnDiagnosticsView) {
        super.attachView(view)
        // A view that attaches in the middle of a check sees the running state at once.
        updateView()
    }

    override fun onCheckProtocolClicked(protocol: Protocol) {
        if (!isViewAttached()) return

        // Missing settings or a blank test server end the click here with a FAILED status for this
        // protocol. checkId, protocolResults and the running checker are left as they were.
        val adSettings = settingPreferences.adSettings
        if (adSettings == null) {
            Log.e(TAG, "onCheckProtocolClicked: AdSettings not loaded")
            view?.updateProtocolStatus(
                protocol,
                VpnProtocolChecker.ProtocolCheckStatus.FAILED,
                "Settings not loaded",
                null,
                null
            )
            return
        }
        val testServer = adSettings.testServer
        if (testServer.isNullOrBlank()) {
            Log.e(TAG, "onCheckProtocolClicked: test_server not configured")
            view?.updateProtocolStatus(
                protocol,
                VpnProtocolChecker.ProtocolCheckStatus.FAILED,
                context.getString(R.string.test_server_not_configured),
                null,
                null
            )
            return
        }

        DiagnosticsSpeedTestConfig.normalizeUrl(adSettings.testServer?.trim()?.takeIf { it.isNotEmpty() })
        // From here a new run starts. Results, the pending refresh and the id are reset before any
        // callback of the new run is created.
        protocolResults.clear()
        cancelResultsRefresh()
        // The new id is captured so the callbacks made below belong only to this run.
        checkId++
        val currentCheckId = checkId
        // The old reporter's animation token is cleared before the reporter is replaced.
        progressReporter?.animationToken = null
        progressMode = DiagnosticsProgressMode.SINGLE_PROTOCOL
        progressReporter = DiagnosticsProgressReporter(progressMode, ProtocolCheckCallback(this, currentCheckId, protocol))
        val progressConfig = DiagnosticsProgressCheckConfig(progressReporter!!, progressMode, 0)

        // The previous checker is cancelled before a new one is built with the current settings
        // and network provider.
        protocolChecker?.cancel()
        checkInProgress = true
        currentProtocol = null
        updateView()
        protocolChecker = VpnProtocolChecker(
            context,
            repository,
            adSettings,
            settingPreferences,
            networkStateProvider
        )

        // Checks just this protocol; progress goes through the reporter built above, and the
        // result goes through a callback tied to currentCheckId.
        protocolChecker!!.start(protocol, null, progressConfig, ProtocolCheckCallback(protocol, this, currentCheckId))
    }
    
    override fun cancelChecks() {
        // Incrementing first makes every callback still in flight stale before the state below is
        // cleared.
        checkId++
        cancelResultsRefresh()
        progressReporter?.animationToken = null
        progressReporter = null
        checkInProgress = false
        currentProtocol = null
        protocolResults.clear()
        if (isViewAttached()) {
            view?.reset()
            view?.updateCheckButtons(false, null)
            // After the reset the view is reloaded from the cache.
            view?.restoreFromCache()
        }
        protocolChecker?.cancel()
        protocolChecker = null
        checkJob?.cancel()
        checkJob = null
        // clear disposes the held subscriptions but keeps the container usable for later ones; a
        // container already disposed is skipped.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }
    
    /**
     * Starts one run over all three protocols. A missing settings object or a blank test server
     * turns the check-all and busy state off, then returns without changing checkId or the running
     * checker.
     */
    override fun onCheckAllProtocolsClicked() {
        if (!isViewAttached()) return
        val adSettings = settingPreferences.adSettings
        if (adSettings == null) {
            Log.e(TAG, "onCheckAllProtocolsClicked: AdSettings not loaded")
            view?.setCheckAllInProgress(false)
            checkInProgress = false
            currentProtocol = null
            updateView()
            return
        }
        val testServer = adSettings.testServer
        if (testServer.isNullOrBlank()) {
            Log.e(TAG, "onCheckAllProtocolsClicked: test_server not configured")
            view?.setCheckAllInProgress(false)
            checkInProgress = false
            currentProtocol = null
            updateView()
            return
        }

        DiagnosticsSpeedTestConfig.normalizeUrl(adSettings.testServer?.trim()?.takeIf { it.isNotEmpty() })
        protocolResults.clear()
        view?.setCheckAllInProgress(true)
        checkInProgress = true
        currentProtocol = null
        updateView()
        cancelResultsRefresh()

        // The id changes only after validation, so a rejected click leaves a running all-protocols
        // run valid.
        checkId++
        val currentCheckId = checkId
        progressReporter?.animationToken = null
        progressMode = DiagnosticsProgressMode.ALL_THREE_PROTOCOLS
        progressReporter = DiagnosticsProgressReporter(progressMode, AllProtocolsProgressCallback(this, currentCheckId))
        val progressConfig = DiagnosticsProgressCheckConfig(progressReporter!!, progressMode, 0)

        protocolChecker?.cancel()
        // Shared by every result callback of this run; it starts at 0, and onProtocolCheckResult
        // raises it to 3.
        val completedCount = Ref.IntRef()

        val checker = VpnProtocolChecker(
            context,
            repository,
            adSettings,
            settingPreferences,
            networkStateProvider
        )
        protocolChecker = checker
        // Assigned before startAll, so results of this run go to a callback tied to its id and
        // counter.
        checker.resultCallback = AllProtocolsResultCallback(this, currentCheckId, completedCount)
        checker.startAll(0, progressConfig)
    }

    override fun onCheckServicesClicked() {
        if (!isViewAttached()) return
        // Any earlier service check is cancelled, even when the view below turns out not to be the
        // fragment.
        checkJob?.cancel()
        // The service list is drawn directly on the fragment, so any other view type ends the
        // click here.
        val fragment = view as? VpnDiagnosticsFragment ?: return
        fragment.checkServicesButton.isEnabled = false
        fragment.checkServicesButton.text = fragment.getString(R.string.checking_services)
        fragment.serviceResults.clear()
        fragment.servicesListLayout.visibility = View.VISIBLE
        fragment.servicesSummaryText.visibility = View.GONE
        fragment.showAllServicesButton.visibility = View.GONE
        val services = serviceChecker.getAllServices()
        var availableCount = 0
        var blockedCount = 0
        // The job is stored so another click, cancelChecks or onDestroy can cancel it.
        checkJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                serviceChecker.checkMultipleServices(services) { service, result ->
                    if (result.ok) availableCount++ else blockedCount++
                    if (isViewAttached()) {
                        fragment.addServiceResult(service, result)
                        // The summary is shown once the last service has reported, and its third
                        // number is then 0.
                        if (availableCount + blockedCount == services.size) {
                            fragment.onServicesChecked(availableCount, blockedCount, services.size - availableCount - blockedCount)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking services", e)
                if (isViewAttached()) {
                    // On failure the summary uses the counts so far. With 10 services, 4 available
                    // and 2 blocked before the error, the third number is 10 - 4 - 2 = 4.
                    fragment.onServicesChecked(availableCount, blockedCount, services.size - availableCount - blockedCount)
                }
            }
        }
    }
    
    override fun onMoreServicesClicked() {
        if (!isViewAttached()) return
        // View hides the recommendation via VpnDiagnosticsView.hideRecommendation()
        view?.hideRecommendation()
    }
    

    /**
     * Stores the flag and, when it is on, also stores the best cached protocol as the selected
     * one. When none is cached, the view gets a hint and the stored selection is unchanged.
     */
    override fun onAutoModeChanged(enabled: Boolean) {
        if (!isViewAttached()) return
        settingPreferences.autoModeEnabled = enabled
        view?.setAutoMode(enabled)

        if (enabled) {
            val bestProtocol = diagnosticsCache.getBestProtocol()
            if (bestProtocol != null) {
                settingPreferences.selectedProtocol = bestProtocol.value
                view?.showSelectedProtocol(when (bestProtocol) {
                    Protocol.OPENVPN -> "OpenVPN"
                    Protocol.SS -> "Shadowsocks"
                    Protocol.WG -> "WireGuard"
                })
            } else {
                view?.showSelectedProtocol(context.getString(R.string.diagnostics_protocol_none_hint))
            }
        } else {
            // Turning auto mode off passes null to the view and leaves the stored selection as it
            // is.
            view?.showSelectedProtocol(null)
        }
    }

    override fun onCheckWebsiteClicked(url: String) {
        if (!isViewAttached() || url.isBlank()) return

        val trimmed = url.trim()
        val fullUrl = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }

        // The coroutine below is not kept in checkJob, so cancelChecks and onDestroy do not stop
        // it. After the network call it checks isViewAttached before touching the view.
        view?.showWebsiteChecking()

        // Use the real ServiceChecker to determine reachability
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A URL that URI cannot parse, or one without a host, gives an empty host instead
                // of throwing.
                val host = runCatching { URI(fullUrl) }.getOrNull()?.host ?: ""
                val hostOrUrl = if (host.isNotBlank()) host else fullUrl.removePrefix("https://").removePrefix("http://").substringBefore("/").trim()
                if (hostOrUrl.isBlank()) {
                    view?.hideWebsiteCheckProgress()
                    view?.showWebsiteCheckResult(fullUrl, false)
                    return@launch
                }
                val service = ServiceChecker.Service(
                    1,
                    hostOrUrl,
                    hostOrUrl,
                    "🔍"
                )
                // The host is checked as a one-off service, and only its ok flag reaches the view.
                val result = serviceChecker.checkService(service)

                if (!isViewAttached()) return@launch

                view?.hideWebsiteCheckProgress()
                view?.showWebsiteCheckResult(fullUrl, result.ok)
            } catch (e: Exception) {
                Log.e(TAG, "onCheckWebsiteClicked: Website check failed", e)
                if (!isViewAttached()) return@launch
                view?.hideWebsiteCheckProgress()
                view?.showWebsiteCheckResult(fullUrl, false)
            }
        }
    }
    
    /**
     * Only checkers created after this call receive the provider.
     */
    override fun setNetworkStateProvider(provider: NetworkStateProvider) {
        networkStateProvider = provider
    }

    override fun setCallback(callback: VpnDiagnosticsPresenter.Callback) {
        this.callback = callback
    }

    /** Shows the auto-mode state stored for the screen, choosing the best checked protocol when on. */
    override fun applyAutoMode(enabled: Boolean) {
        onAutoModeChanged(enabled)
    }

    // The screens below are opened the way the screen's click dispatcher opens them.
    override fun onSpeedTestClicked() {
        // Each of these three actions needs the fragment and does nothing for any other view.
        val fragment = view as? VpnDiagnosticsFragment ?: return
        VpnDiagnosticsClickListener(fragment, 12).onClick(null)
    }

    override fun onGpsMockClicked() {
        val fragment = view as? VpnDiagnosticsFragment ?: return
        VpnDiagnosticsClickListener(fragment, 13).onClick(null)
    }

    override fun onWebrtcCheckClicked() {
        val fragment = view as? VpnDiagnosticsFragment ?: return
        VpnDiagnosticsClickListener(fragment, 15).onClick(null)
    }

    /** Leaving the screen drops the pending refresh of the results; running checks go on. */
    override fun onPause() {
        cancelResultsRefresh()
    }

    /** The screen is gone: every check and service check stops and the view is let go. */
    override fun onDestroy() {
        // As in cancelChecks, the id is incremented first so late callbacks are ignored. Here
        // protocolResults is kept and the view is not reset; it is only detached at the end, after
        // the callback is dropped.
        checkId++
        cancelResultsRefresh()
        progressReporter?.animationToken = null
        progressReporter = null
        protocolChecker?.cancel()
        protocolChecker = null
        checkJob?.cancel()
        checkJob = null
        checkInProgress = false
        currentProtocol = null
        disposables.clear()
        callback = null
        detachView()
    }

    companion object {
        private const val TAG = "VpnDiagnostics"

        // Число протоколов в режиме проверки всех протоколов
        private const val PROTOCOL_COUNT = 3
    }

}
