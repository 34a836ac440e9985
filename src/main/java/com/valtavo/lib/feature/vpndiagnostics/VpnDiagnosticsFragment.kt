/*
 * Drives a diagnostics screen that checks three VPN protocols, reachable services, a custom URL, a
 * speed test and a WebRTC check. Clicks go to the injected presenter, and the presenter reports
 * back through the view interface methods implemented here. Per-protocol state lives in parallel
 * fields and is picked with `when (protocol)`: status text, star rating, details panel, animated
 * progress and cached result. Finished protocol results are written to a `DiagnosticsCache` and
 * restored when the view is created. A small set of flags connects stopping the running VPN before
 * a check with restarting it once the check ends or the screen pauses.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.app.Activity
import android.animation.ValueAnimator
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat

import com.github.shadowsocks.utils.StartService
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.util.Protocol

import javax.inject.Inject

import kotlin.math.abs

/**
 * Serves as both the fragment and the presenter's view. Every widget field is `lateinit` and
 * assigned in `onCreateView`, so no view method may run before that.
 */
class VpnDiagnosticsFragment : BaseFragment(), VpnDiagnosticsView {

    @Inject
    lateinit var presenter: VpnDiagnosticsPresenter
    @Inject lateinit var settingPreferences: SettingPreferences

    /**
     * Created again in every `onCreateView` with the current context. It holds one saved result
     * per protocol, which `restoreCachedResult` reads back.
     */
    lateinit var diagnosticsCache: DiagnosticsCache

    lateinit var sectionDetailsButton: TextView
    lateinit var sectionDetailsText: TextView
    /**
     * Each `*Expanded` flag mirrors whether its help text is visible. `setCheckAllInProgress`
     * resets them all to false.
     */
    var sectionExpanded = false

    lateinit var autoModeSwitch2: SwitchCompat

    lateinit var openVpnCheckText: TextView
    lateinit var ssCheckText: TextView
    lateinit var wgCheckText: TextView
    lateinit var checkAllButton: Button


    lateinit var selectedProtocolText: TextView
    lateinit var autoModeDetailsText: TextView
    lateinit var autoModeDetailsButton: TextView
    var autoModeExpanded = false

    lateinit var speedTestButton: Button
    lateinit var speedTestDetailsText: TextView
    lateinit var speedTestDetailsButton: TextView
    var speedTestExpanded = false

    lateinit var webrtcCheckButton: Button
    lateinit var webrtcVpnHintText: TextView
    lateinit var gpsMockButton: Button
    lateinit var webrtcDetailsText: TextView
    lateinit var webrtcDetailsButton: TextView
    var webrtcExpanded = false

    lateinit var checkServicesButton: Button
    lateinit var showAllServicesButton: Button
    lateinit var servicesListLayout: LinearLayout
    lateinit var servicesSummaryText: TextView

    lateinit var servicesDetailsButton: TextView
    lateinit var servicesDetailsText: TextView
    var servicesExpanded = false

    lateinit var websiteCheckDetailsText: TextView
    lateinit var websiteCheckDetailsButton: TextView
    lateinit var customUrlInput: EditText
    lateinit var checkWebsiteButton: Button
    lateinit var websiteCheckProgress: ProgressBar
    lateinit var websiteCheckResultText: TextView
    var websiteCheckExpanded = false
    /**
     * Service filter step, cycled 1→2→3→4→1 by the show-all button. 1 to 3 show services up to
     * that level, and 4 shows every result with failures first.
     */
    var servicesFilterMode = 1

    lateinit var recommendationLayout: LinearLayout
    lateinit var applyRecommendationButton: Button
    lateinit var openVpnStatusText: TextView
    lateinit var ssStatusText: TextView
    lateinit var wgStatusText: TextView
    lateinit var openVpnRatingLayout: LinearLayout
    lateinit var ssRatingLayout: LinearLayout
    lateinit var wgRatingLayout: LinearLayout
    lateinit var openVpnStars: LinearLayout
    lateinit var ssStars: LinearLayout
    lateinit var wgStars: LinearLayout
    lateinit var openVpnScoreText: TextView
    lateinit var ssScoreText: TextView
    lateinit var wgScoreText: TextView

    lateinit var openVpnDateText: TextView
    lateinit var ssDateText: TextView
    lateinit var wgDateText: TextView

    lateinit var openVpnDetailsButton: ImageView
    lateinit var ssDetailsButton: ImageView
    lateinit var wgDetailsButton: ImageView

    lateinit var openVpnDetailsLayout: LinearLayout
    lateinit var ssDetailsLayout: LinearLayout
    lateinit var wgDetailsLayout: LinearLayout

    lateinit var openVpnDetailsText: TextView
    lateinit var ssDetailsText: TextView
    lateinit var wgDetailsText: TextView

    /**
     * Whether the user opened a protocol's details panel. It can stay true while the panel is
     * hidden because no details exist yet, so `showDetailsIfExpanded` reopens the panel when
     * details arrive.
     */
    var openVpnDetailsShown = false
    var ssDetailsShown = false
    var wgDetailsShown = false

    /**
     * Last details received or restored for each protocol. These feed the details panel and
     * `updateScores`, and `showNotChecked` clears them.
     */
    var openVpnDetailedStatus: VpnProtocolChecker.DetailedStatus? = null
    var ssDetailedStatus: VpnProtocolChecker.DetailedStatus? = null
    var wgDetailedStatus: VpnProtocolChecker.DetailedStatus? = null

    /**
     * Keyed by service name in arrival order. A repeated name replaces the value but keeps its
     * original position in the list.
     */
    val serviceResults = linkedMapOf<String, ServiceChecker.ServiceCheckResult>()
    /**
     * Protocol currently being checked, or null when idle. Only `updateCheckButtons` writes it.
     */
    var selectedProtocol: Protocol? = null
    /**
     * Indexed by `Protocol.ordinal`, like `checkingInProgress`. Both are sized from
     * `Protocol.values()`, so a new enum entry gets a slot automatically.
     */
    val progressAnimators = arrayOfNulls<ValueAnimator>(Protocol.values().size)
    /**
     * A protocol's slot is true only between its CHECKING status and its reset. `showProgress`
     * ignores updates for any protocol whose slot is false.
     */
    val checkingInProgress = BooleanArray(Protocol.values().size)

    /**
     * Emergency preloading is attempted at most once per fragment instance. These flags are
     * fragment fields, so they survive view recreation.
     */
    var emergencyPreloaded = false
    var emergencyPreloadOk = false

    /**
     * Handshake for stopping the VPN before a check: `stopVpnThen` arms it and
     * `resumeAfterVpnStop` consumes it once. `restartDeferred` carries a restart over to
     * `onResume` when no `NavigationActivity` was attached.
     */
    var vpnStopPending = false
    var vpnStopHandled = false
    var restartAfterStop = false
    var restartDeferred = false

    /**
     * Last settled progress percent per protocol. It is the starting point of the next animation
     * when none is running.
     */
    val progressByProtocol = mutableMapOf<Protocol, Int>()

    /**
     * Animates a protocol's status label from its current percent to the new one, and shows it as
     * a formatted "phase, percent" label. At most one animator runs per protocol; a new call
     * replaces it and continues from the value on screen.
     */
    override fun showProgress(percent: Int, phase: DiagnosticsProgressPhase, protocol: Protocol) {
        // Progress that arrives after a protocol finished or was reset is dropped, so it cannot
        // overwrite a final result.
        if (!checkingInProgress[protocol.ordinal]) return

        val target = percent.coerceIn(0, 100)
        val view = getStatusViewForProtocol(protocol)
        val label = getPhaseLabel(phase)
        // Stops any running property animation on the label, such as an alpha change, before the
        // text animation begins.
        view.animate().cancel()

        val index = protocol.ordinal
        val running = progressAnimators[index]
        // Starts from the running animator's current value when one is active, so the number never
        // jumps back. Example: an animator going 20→60 that is at 41 when 70 arrives makes the new
        // animation run 41→70.
        val from = if (running != null && running.isRunning) running.animatedValue as Int else progressByProtocol[protocol] ?: 0
        // `from` must be read before this cancel. On Android, cancelling also fires the old
        // animator's end callback, which sets its own target into the map and the label.
        progressAnimators[index]?.cancel()
        progressAnimators[index] = null

        // Equal values skip animation and only refresh the phase label. An example is a phase
        // change at an unchanged percent.
        if (from == target) {
            view.text = getString(R.string.vpn_diagnostics_progress_phase_format, label, target)
            progressByProtocol[protocol] = target
            return
        }

        val animator = ValueAnimator.ofInt(from, target).apply {
            // Takes 5 ms per percentage point plus 200 ms, kept between 200 and 550 ms. Example:
            // 10→50 gives 40*5+200 = 400 ms, and 0→100 gives 700, which becomes 550.
            duration = ((abs(target - from) * 5L) + 200L).coerceIn(200L, 550L)
            interpolator = DecelerateInterpolator(1.2f)
            addUpdateListener {
                val value = (it.animatedValue as? Int) ?: target
                view.text = getString(R.string.vpn_diagnostics_progress_phase_format, label, value)
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The identity check keeps a finishing old animator from clearing the slot a
                    // newer one already holds.
                    if (progressAnimators[index] === animation) progressAnimators[index] = null
                    // The end state is recorded even when the animation ends by cancellation,
                    // because cancel also triggers this callback.
                    progressByProtocol[protocol] = target
                    view.text = getString(R.string.vpn_diagnostics_progress_phase_format, label, target)
                }

                override fun onAnimationCancel(animation: android.animation.Animator) {
                    progressAnimators[index] = null
                }
            })
        }
        progressAnimators[index] = animator
        // For jumps of 6 or more points, the label's alpha is set to 0.95 on the next frame.
        if (abs(target - from) >= 6) view.post { view.alpha = 0.95f }
        animator.start()
    }

    /**
     * Activity-result launchers must be registered before the fragment is started, which is why
     * they are property initializers. This one ignores its result.
     */
    val startServiceLauncher =
        registerForActivityResult(StartService()) { }

    /**
     * Runs the stored action only when the system VPN consent dialog returns OK. The action is
     * cleared on every outcome, so a refused prompt drops it and a later request can launch again.
     */
    val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                pendingAction?.invoke()
            }
            pendingAction = null
        }

    /**
     * Besides holding the action, a non-null value means a consent prompt is already open.
     * `requireVpnPermission` then ignores further requests.
     */
    var pendingAction: (() -> Unit)? = null


    /**
     * Binds every widget, starts all expandable texts and details panels hidden, and wires clicks.
     * Clicks either toggle local UI or forward to the presenter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_vpn_diagnostics, container, false)

        diagnosticsCache = DiagnosticsCache(requireContext())

        sectionDetailsButton = view.findViewById(R.id.sectionDetailsButton)
        sectionDetailsText = view.findViewById(R.id.sectionDetailsText)
        sectionDetailsText.visibility = View.GONE

        openVpnCheckText = view.findViewById(R.id.openVpnCheckText)
        ssCheckText = view.findViewById(R.id.ssCheckText)
        wgCheckText = view.findViewById(R.id.wgCheckText)
        checkAllButton = view.findViewById(R.id.checkAllButton)

        openVpnStatusText = view.findViewById(R.id.openVpnStatusText)
        ssStatusText = view.findViewById(R.id.ssStatusText)
        wgStatusText = view.findViewById(R.id.wgStatusText)

        openVpnRatingLayout = view.findViewById(R.id.openVpnRatingLayout)
        ssRatingLayout = view.findViewById(R.id.ssRatingLayout)
        wgRatingLayout = view.findViewById(R.id.wgRatingLayout)

        openVpnStars = view.findViewById(R.id.openVpnStars)
        ssStars = view.findViewById(R.id.ssStars)
        wgStars = view.findViewById(R.id.wgStars)

        openVpnScoreText = view.findViewById(R.id.openVpnScoreText)
        ssScoreText = view.findViewById(R.id.ssScoreText)
        wgScoreText = view.findViewById(R.id.wgScoreText)

        openVpnDateText = view.findViewById(R.id.openVpnDateText)
        ssDateText = view.findViewById(R.id.ssDateText)
        wgDateText = view.findViewById(R.id.wgDateText)

        openVpnDetailsButton = view.findViewById(R.id.openVpnDetailsButton)
        ssDetailsButton = view.findViewById(R.id.ssDetailsButton)
        wgDetailsButton = view.findViewById(R.id.wgDetailsButton)

        openVpnDetailsLayout = view.findViewById(R.id.openVpnDetailsLayout)
        ssDetailsLayout = view.findViewById(R.id.ssDetailsLayout)
        wgDetailsLayout = view.findViewById(R.id.wgDetailsLayout)

        openVpnDetailsText = view.findViewById(R.id.openVpnDetailsText)
        ssDetailsText = view.findViewById(R.id.ssDetailsText)
        wgDetailsText = view.findViewById(R.id.wgDetailsText)

        openVpnDetailsLayout.visibility = View.GONE
        ssDetailsLayout.visibility = View.GONE
        wgDetailsLayout.visibility = View.GONE

        autoModeSwitch2 = view.findViewById(R.id.autoModeSwitch2)
        // The stored auto-mode value is set before the change listener below is attached.
        // Restoring it therefore does not call `presenter.onAutoModeChanged`.
        autoModeSwitch2.isChecked =
            settingPreferences.prefs.getBoolean("key_diagnostics_auto_mode", false)

        selectedProtocolText = view.findViewById(R.id.selectedProtocolText)
        autoModeDetailsButton = view.findViewById(R.id.autoModeDetailsButton)
        autoModeDetailsText = view.findViewById(R.id.autoModeDetailsText)
        autoModeDetailsText.visibility = View.GONE

        speedTestButton = view.findViewById(R.id.speedTestButton)
        speedTestDetailsButton = view.findViewById(R.id.speedTestDetailsButton)
        speedTestDetailsText = view.findViewById(R.id.speedTestDetailsText)
        speedTestDetailsText.visibility = View.GONE

        gpsMockButton = view.findViewById(R.id.gpsMockButton)
        webrtcDetailsButton = view.findViewById(R.id.webrtcDetailsButton)
        webrtcDetailsText = view.findViewById(R.id.webrtcDetailsText)
        webrtcDetailsText.visibility = View.GONE

        webrtcCheckButton = view.findViewById(R.id.webrtcCheckButton)
        webrtcVpnHintText = view.findViewById(R.id.webrtcVpnHintText)

        servicesDetailsButton = view.findViewById(R.id.servicesDetailsButton)
        servicesDetailsText = view.findViewById(R.id.servicesDetailsText)
        servicesDetailsText.visibility = View.GONE

        servicesListLayout = view.findViewById(R.id.servicesListLayout)
        servicesSummaryText = view.findViewById(R.id.servicesSummaryText)
        showAllServicesButton = view.findViewById(R.id.showAllServicesButton)
        checkServicesButton = view.findViewById(R.id.checkServicesButton)

        websiteCheckDetailsButton = view.findViewById(R.id.websiteCheckDetailsButton)
        websiteCheckDetailsText = view.findViewById(R.id.websiteCheckDetailsText)

        customUrlInput = view.findViewById(R.id.customUrlInput)
        checkWebsiteButton = view.findViewById(R.id.checkWebsiteButton)
        websiteCheckProgress = view.findViewById(R.id.websiteCheckProgress)
        websiteCheckResultText = view.findViewById(R.id.websiteCheckResultText)

        recommendationLayout = view.findViewById(R.id.recommendationLayout)
        val recommendationText = view.findViewById<TextView>(R.id.recommendationText)
        applyRecommendationButton = view.findViewById(R.id.applyRecommendationButton)

        recommendationLayout.visibility = View.GONE

        // Each details toggle flips its flag and switches both visibility and the show/hide label.
        // The other sections below follow the same pattern.
        sectionDetailsButton.setOnClickListener {
            sectionExpanded = !sectionExpanded
            sectionDetailsText.visibility = if (sectionExpanded) View.VISIBLE else View.GONE
            sectionDetailsButton.text = getString(if (sectionExpanded) R.string.common_hide else R.string.common_show)
        }

        openVpnCheckText.setOnClickListener { presenter.onCheckProtocolClicked(Protocol.OPENVPN) }
        ssCheckText.setOnClickListener { presenter.onCheckProtocolClicked(Protocol.SS) }
        wgCheckText.setOnClickListener { presenter.onCheckProtocolClicked(Protocol.WG) }
        checkAllButton.setOnClickListener { presenter.onCheckAllProtocolsClicked() }
        // Puts all three check labels in their idle, enabled state before any result arrives.
        updateCheckButtons(false, null)

        openVpnDetailsButton.setOnClickListener { toggleDetails(Protocol.OPENVPN) }
        ssDetailsButton.setOnClickListener { toggleDetails(Protocol.SS) }
        wgDetailsButton.setOnClickListener { toggleDetails(Protocol.WG) }

        autoModeDetailsButton.setOnClickListener {
            autoModeExpanded = !autoModeExpanded
            autoModeDetailsText.visibility = if (autoModeExpanded) View.VISIBLE else View.GONE
            autoModeDetailsButton.text = getString(if (autoModeExpanded) R.string.common_hide else R.string.common_show)
        }

        autoModeSwitch2.setOnCheckedChangeListener { _, isChecked ->
            presenter.onAutoModeChanged(isChecked)
        }

        speedTestDetailsButton.setOnClickListener {
            speedTestExpanded = !speedTestExpanded
            speedTestDetailsText.visibility = if (speedTestExpanded) View.VISIBLE else View.GONE
            speedTestDetailsButton.text = getString(if (speedTestExpanded) R.string.common_hide else R.string.common_show)
        }

        speedTestButton.setOnClickListener { presenter.onSpeedTestClicked() }
        gpsMockButton.setOnClickListener { presenter.onGpsMockClicked() }

        webrtcDetailsButton.setOnClickListener {
            webrtcExpanded = !webrtcExpanded
            webrtcDetailsText.visibility = if (webrtcExpanded) View.VISIBLE else View.GONE
            webrtcDetailsButton.text = getString(if (webrtcExpanded) R.string.common_hide else R.string.common_show)
        }

        webrtcCheckButton.setOnClickListener {
            presenter.onWebrtcCheckClicked()
        }
        updateWebrtcButton()

        servicesDetailsButton.setOnClickListener {
            servicesExpanded = !servicesExpanded
            servicesDetailsText.visibility = if (servicesExpanded) View.VISIBLE else View.GONE
            servicesDetailsButton.text = getString(if (servicesExpanded) R.string.common_hide else R.string.common_show)
        }

        // Clears the previous list and locks the button before the presenter starts. Results then
        // stream in through `addServiceResult`, and `onServicesChecked` unlocks the button.
        checkServicesButton.setOnClickListener {
            servicesListLayout.removeAllViews()
            servicesSummaryText.visibility = View.GONE
            showAllServicesButton.visibility = View.GONE

            checkServicesButton.isEnabled = false
            checkServicesButton.text = getString(R.string.vpn_diagnostics_checking_services_button)
            serviceResults.clear()

            presenter.onCheckServicesClicked()
        }

        showAllServicesButton.setOnClickListener {
            // Step 4 wraps back to 1, so the button cycles through all filters.
            servicesFilterMode = when (servicesFilterMode) {
                1 -> 2
                2 -> 3
                3 -> 4
                else -> 1
            }
            updateServicesDisplay()
        }

        websiteCheckDetailsButton.setOnClickListener {
            websiteCheckExpanded = !websiteCheckExpanded
            websiteCheckDetailsText.visibility = if (websiteCheckExpanded) View.VISIBLE else View.GONE
            websiteCheckDetailsButton.text = getString(if (websiteCheckExpanded) R.string.common_hide else R.string.common_show)
        }

        checkWebsiteButton.setOnClickListener {
            // The input is trimmed first, so a URL made only of spaces counts as empty and only
            // shows the toast.
            val url = customUrlInput.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(requireContext(), R.string.vpn_diagnostics_toast_enter_url, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            presenter.onCheckWebsiteClicked(url)
        }

        applyRecommendationButton.setOnClickListener {
            presenter.onMoreServicesClicked()
        }

        return view
    }

    /**
     * Connects the presenter after the views exist. It then optionally preloads emergency configs,
     * applies auto mode and restores cached protocol results.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter.attachView(this)
        // These callbacks let the presenter ask the host about VPN state, stop the VPN, request
        // permission, and mark a check as started.
        presenter.setCallback(object : VpnDiagnosticsPresenter.Callback {
            override fun startVpnService(intent: Intent) = Unit
            // Returns false whenever the host activity is not a `NavigationActivity`.
            override fun isVpnConnected(): Boolean {
                val nav = navigationActivity
                return nav?.isConnected() == true
            }

            override fun stopVpnAndRun(onStopped: () -> Unit) = stopVpnThen(onStopped)

            override fun requirePermission(action: () -> Unit) = requireVpnPermission(action)

            // When the presenter must stop the VPN first, the buttons are left unchanged here.
            override fun onCheckingStarted(protocol: Protocol?, needsVpnStop: Boolean) {
                if (needsVpnStop) return
                updateCheckButtons(true, protocol)
            }
        })

        if (!emergencyPreloaded) {
            val nav = navigationActivity
            if (nav?.isEmergencyModeActive() == true) {
                emergencyPreloaded = true
                // Tries each presenter method name in order and calls the first one that exists
                // with no arguments. Its success decides whether `checkWithPreloadedConfig` may
                // run later.
                emergencyPreloadOk = invokeFirstAvailable(
                    arrayOf(
                        "preloadDiagnosticsConfigsForEmergency",
                        "preloadEmergencyDiagnosticsConfigs",
                        "preloadAllProtocolsConfigsForDiagnostics"
                    ),
                    emptyArray()
                )
            }
        }

        // Uses the same preference key as the switch in `onCreateView`, so the presenter and the
        // switch start out agreeing.
        presenter.applyAutoMode(
            settingPreferences.prefs.getBoolean("key_diagnostics_auto_mode", false)
        )

        // Shows any saved rating for each protocol. Non-OK saved results are removed and shown as
        // not checked.
        restoreCachedResult(Protocol.OPENVPN)
        restoreCachedResult(Protocol.SS)
        restoreCachedResult(Protocol.WG)

        listOf(
            "Google",
            "YouTube",
            "Facebook",
            "Twitter",
            "Instagram",
            "Netflix",
            "Amazon",
            "Spotify"
        ).size
    }

    /**
     * Dropping `pendingAction` first means a consent result arriving after the view is gone does
     * nothing. Animators are cancelled before the presenter is torn down.
     */
    override fun onDestroyView() {
        pendingAction = null
        resetAll()
        presenter.onDestroy()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
        // If a VPN stop is still pending when the screen leaves, the restart decision is made now
        // rather than lost.
        resumeAfterVpnStop()
    }

    override fun onResume() {
        super.onResume()
        // The VPN may have been switched on or off while the screen was away, so the WebRTC button
        // is refreshed.
        updateWebrtcButton()

        // Finishes a restart that `resumeAfterVpnStop` could not do because no
        // `NavigationActivity` was attached at the time.
        if (restartDeferred) {
            val nav = navigationActivity
            if (nav != null) {
                nav.launchVpnIfNeeded()
                restartDeferred = false
            }
        }
    }

    /** One service's answer while the check of the services runs; shown at once. */
    fun addServiceResult(service: ServiceChecker.Service, result: ServiceChecker.ServiceCheckResult) {
        // The whole list is rebuilt on each result, so the current filter applies to partial
        // results too.
        serviceResults[service.name] = result
        updateServicesDisplay()
    }

    /**
     * Shows the counts as passed in; they are not recomputed from `serviceResults`.
     */
    fun onServicesChecked(ok: Int, block: Int, error: Int) {
        checkServicesButton.isEnabled = true
        checkServicesButton.text = getString(R.string.vpn_diagnostics_check_services)

        servicesSummaryText.text = getString(R.string.vpn_diagnostics_services_summary, ok, block, error)
        servicesSummaryText.visibility = View.VISIBLE

        // The cycle button is offered only when some result is above level 1, the only level
        // filter mode 1 shows.
        showAllServicesButton.visibility =
            if (serviceResults.values.any { it.service.level >= 2 }) View.VISIBLE else View.GONE

        // Every finished run starts again from the narrowest filter.
        servicesFilterMode = 1
        updateServicesDisplay()
    }

    override fun showSelectedProtocol(protocol: String?) {
        // A null or empty name hides the label instead of showing an empty format.
        if (protocol.isNullOrEmpty()) {
            selectedProtocolText.visibility = View.GONE
            return
        }

        selectedProtocolText.text = getString(R.string.vpn_diagnostics_selected_protocol_format, protocol)
        selectedProtocolText.visibility = View.VISIBLE
    }

    override fun showAutoSelection(protocolName: String) {
        // Automatic picks are shown only while the auto-mode switch is on.
        if (!autoModeSwitch2.isChecked) return
        selectedProtocolText.text = getString(R.string.vpn_diagnostics_selected_protocol_format, protocolName)
        selectedProtocolText.visibility = View.VISIBLE
    }

    override fun setAutoMode(enabled: Boolean) {
        // Assigning `isChecked` fires the listener, which reports back to the presenter. The value
        // is therefore written only when it differs.
        if (autoModeSwitch2.isChecked != enabled) autoModeSwitch2.isChecked = enabled
    }

    /**
     * Example: checking=true with current=SS marks SS "checking" and keeps it enabled, while the
     * other two show idle text at half alpha and are disabled. With current=null all three are
     * disabled.
     */
    override fun updateCheckButtons(checking: Boolean, current: Protocol?) {
        selectedProtocol = if (checking) current else null
        // Returning to idle is one of the points where a pending VPN stop is resolved and a
        // restart may be issued.
        if (!checking) resumeAfterVpnStop()

        val idle = getString(R.string.vpn_diagnostics_check_button)
        val checkingText = getString(R.string.vpn_diagnostics_checking)

        updateCheckLabel(checking, current, checkingText, idle, openVpnCheckText, Protocol.OPENVPN)
        updateCheckLabel(checking, current, checkingText, idle, ssCheckText, Protocol.SS)
        updateCheckLabel(checking, current, checkingText, idle, wgCheckText, Protocol.WG)

        checkAllButton.isEnabled = !checking
        checkAllButton.alpha = if (checking) 0.5f else 1f
    }

    // While a full check runs, every protocol is reset and every expandable section collapsed.
    override fun setCheckAllInProgress(inProgress: Boolean) {
        // Starting a full run first shows every protocol as not checked and closes every panel, so
        // old results do not remain beside new progress.
        if (inProgress) {
            checkAllButton.isEnabled = false
            checkAllButton.alpha = 0.5f

            val status = VpnProtocolChecker.ProtocolCheckStatus.NOT_CHECKED
            updateProtocolStatus(Protocol.OPENVPN, status, null, null, null)
            updateProtocolStatus(Protocol.SS, status, null, null, null)
            updateProtocolStatus(Protocol.WG, status, null, null, null)

            openVpnDetailsShown = false
            ssDetailsShown = false
            wgDetailsShown = false
            openVpnDetailsLayout.visibility = View.GONE
            ssDetailsLayout.visibility = View.GONE
            wgDetailsLayout.visibility = View.GONE

            sectionExpanded = false
            sectionDetailsText.visibility = View.GONE
            sectionDetailsButton.text = getString(R.string.common_show)

            autoModeExpanded = false
            autoModeDetailsText.visibility = View.GONE
            autoModeDetailsButton.text = getString(R.string.common_show)

            speedTestExpanded = false
            speedTestDetailsText.visibility = View.GONE
            speedTestDetailsButton.text = getString(R.string.common_show)

            servicesExpanded = false
            servicesDetailsText.visibility = View.GONE
            servicesDetailsButton.text = getString(R.string.common_show)

            websiteCheckExpanded = false
            websiteCheckDetailsText.visibility = View.GONE
            websiteCheckDetailsButton.text = getString(R.string.common_show)

            webrtcExpanded = false
            webrtcDetailsText.visibility = View.GONE
            webrtcDetailsButton.text = getString(R.string.common_show)
            return
        }
        // The end of a full run also resolves a pending VPN stop.
        resumeAfterVpnStop()
    }

    /**
     * While a URL check runs, the button is disabled and the previous result is hidden.
     */
    override fun showWebsiteChecking() {
        websiteCheckProgress.visibility = View.VISIBLE
        checkWebsiteButton.isEnabled = false
        websiteCheckResultText.visibility = View.GONE
    }

    override fun hideWebsiteCheckProgress() {
        websiteCheckProgress.visibility = View.GONE
        checkWebsiteButton.isEnabled = true
    }

    override fun showWebsiteCheckResult(url: String, accessible: Boolean) {
        websiteCheckResultText.visibility = View.VISIBLE
        // The result has two lines, status then URL, colored green or red by `accessible`.
        val text = if (accessible) {
            "🟢 ${getString(R.string.vpn_service_ok)}"
        } else {
            "🔴 ${getString(R.string.vpn_service_blocked)}"
        }
        websiteCheckResultText.text = "$text\n$url"
        websiteCheckResultText.setTextColor(
            requireContext().getColor(
                if (accessible) R.color.text_success else R.color.text_error
            )
        )
    }

    override fun hideRecommendation() {
        recommendationLayout.visibility = View.GONE
    }

    /**
     * Central state switch for one protocol row. CHECKING arms progress, OK and FAILED show a
     * rating and save it when details exist, and NOT_CHECKED clears the row.
     */
    override fun updateProtocolStatus(
        protocol: Protocol,
        status: VpnProtocolChecker.ProtocolCheckStatus,
        error: String?,
        details: VpnProtocolChecker.DetailedStatus?,
        score: Float?
    ) {
        val statusText = getStatusViewForProtocol(protocol)
        val dateText = getDateTextForProtocol(protocol)
        val detailsButton = getDetailsButtonForProtocol(protocol)

        when (status) {
            VpnProtocolChecker.ProtocolCheckStatus.NOT_CHECKED -> {
                showNotChecked(protocol)
            }
            VpnProtocolChecker.ProtocolCheckStatus.CHECKING -> {
                // Any leftover animator is cancelled before the flag is set. The flag below is
                // what lets `showProgress` animate this protocol.
                resetProtocolState(protocol)
                showStatusView(protocol)
                checkingInProgress[protocol.ordinal] = true
                progressByProtocol[protocol] = 0

                checkAllButton.isEnabled = false
                checkAllButton.alpha = 0.5f

                statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // The row starts at the first phase at 0% until the first `showProgress` call
                // arrives.
                statusText.text = getString(R.string.vpn_diagnostics_progress_phase_format, getPhaseLabel(DiagnosticsProgressPhase.LOAD_CONFIG), 0)
                statusText.setTextColor(requireContext().getColor(R.color.pings))
                statusText.alpha = 1f
                detailsButton.visibility = View.VISIBLE

                dateText.visibility = View.GONE
                markDetailsCollapsed(protocol)
            }
            VpnProtocolChecker.ProtocolCheckStatus.OK -> {
                resetProtocolState(protocol)
                if (details != null) {
                    when (protocol) {
                        Protocol.OPENVPN -> openVpnDetailedStatus = details
                        Protocol.SS -> ssDetailedStatus = details
                        Protocol.WG -> wgDetailedStatus = details
                    }

                    // Without a score from the presenter, the score is calculated from the details
                    // with an empty map as the extra argument.
                    val finalScore = score ?: ProtocolRatingCalculator.calculateRating(protocol, details, emptyMap())

                    showRating(protocol, finalScore)
                    statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                    // Only OK results with details are cached here. OK without details shows plain
                    // text and leaves the cache unchanged.
                    diagnosticsCache.saveResult(protocol, status, finalScore, details)

                    dateText.text = getString(R.string.vpn_diagnostics_checking_now)
                    dateText.visibility = View.VISIBLE
                    detailsButton.visibility = View.VISIBLE

                    showDetailsIfExpanded(protocol)
                } else {
                    showStatusView(protocol)
                    statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    statusText.text = "🟢 OK"
                    statusText.setTextColor(requireContext().getColor(R.color.text_success))
                    statusText.alpha = 1f
                    detailsButton.visibility = View.VISIBLE

                    dateText.visibility = View.GONE
                    markDetailsCollapsed(protocol)
                }
            }
            VpnProtocolChecker.ProtocolCheckStatus.FAILED -> {
                resetProtocolState(protocol)
                checkingInProgress[protocol.ordinal] = false

                // A failure is rated and cached only when it has both details and a score.
                // Otherwise its cache entry is removed, so a stale rating cannot come back.
                if (details != null && score != null) {
                    when (protocol) {
                        Protocol.OPENVPN -> openVpnDetailedStatus = details
                        Protocol.SS -> ssDetailedStatus = details
                        Protocol.WG -> wgDetailedStatus = details
                    }

                    showRating(protocol, score)

                    diagnosticsCache.saveResult(
                        protocol,
                        VpnProtocolChecker.ProtocolCheckStatus.FAILED,
                        score,
                        details
                    )

                    statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    // A blank error string falls back to the generic failure text.
                    statusText.text = if (error.isNullOrBlank()) {
                        getString(R.string.vpn_diagnostics_status_failed)
                    } else {
                        error
                    }
                    statusText.setTextColor(requireContext().getColor(R.color.text_error))
                    statusText.alpha = 1f
                    // The failure message is shown beside the rating, which hid it.
                    statusText.visibility = View.VISIBLE

                    dateText.text = getString(R.string.vpn_diagnostics_checking_now)
                    dateText.visibility = View.VISIBLE
                    detailsButton.visibility = View.VISIBLE

                    showDetailsIfExpanded(protocol)
                } else {
                    val key = DiagnosticsCache.getStorageKey(protocol)
                    diagnosticsCache.prefs.edit().remove(key).apply()
                    showNotChecked(protocol)
                }
            }
        }
    }

    // Label resources follow the declaration order of DiagnosticsProgressPhase.
    fun getPhaseLabel(phase: DiagnosticsProgressPhase): String {
        // Example: ordinal 5 gives the ping label. An ordinal beyond 7 throws, so any new phase
        // needs its own branch here.
        val resId = when (phase.ordinal) {
            0 -> R.string.vpn_diagnostics_phase_load_config
            1 -> R.string.vpn_diagnostics_phase_vpn_connect
            2 -> R.string.vpn_diagnostics_phase_stabilize
            3 -> R.string.vpn_diagnostics_phase_ip_check
            4 -> R.string.vpn_diagnostics_phase_speed_prepare
            5 -> R.string.vpn_diagnostics_phase_ping
            6 -> R.string.vpn_diagnostics_phase_download
            7 -> R.string.vpn_diagnostics_phase_upload
            else -> throw NoWhenBranchMatchedException()
        }
        return getString(resId)
    }

    /**
     * Resets animation state, shows a dimmed "not checked" label with an empty star and forgets
     * stored details. A later details tap therefore has nothing to show.
     */
    fun showNotChecked(protocol: Protocol) {
        resetProtocolState(protocol)
        showStatusView(protocol)

        val statusText = getStatusViewForProtocol(protocol)
        val dateText = getDateTextForProtocol(protocol)
        val detailsButton = getDetailsButtonForProtocol(protocol)

        statusText.text = getString(R.string.vpn_diagnostics_status_not_checked)
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_off_d, 0, 0, 0)
        // `compoundDrawablePadding` is in pixels, not dp.
        statusText.compoundDrawablePadding = 6
        statusText.setTextColor(requireContext().getColor(R.color.pings))
        statusText.alpha = 0.5f

        detailsButton.visibility = View.VISIBLE
        dateText.visibility = View.GONE

        when (protocol) {
            Protocol.OPENVPN -> openVpnDetailedStatus = null
            Protocol.SS -> ssDetailedStatus = null
            Protocol.WG -> wgDetailedStatus = null
        }

        markDetailsCollapsed(protocol)
    }

    /**
     * A row shows either the status text or the rating container, never both; this picks the text.
     */
    fun showStatusView(protocol: Protocol) {
        val statusText = getStatusViewForProtocol(protocol)
        val ratingLayout = getRatingContainerForProtocol(protocol)
        ratingLayout.visibility = View.GONE
        statusText.visibility = View.VISIBLE
    }

    /**
     * Fills the row's star images from the score and swaps the status text for the rating
     * container.
     */
    fun showRating(protocol: Protocol, score: Float) {
        val statusText = getStatusViewForProtocol(protocol)
        val ratingLayout = getRatingContainerForProtocol(protocol)
        val starsLayout = getStarsForProtocol(protocol)
        val scoreText = getScoreTextForProtocol(protocol)

        // The count is kept between 1 and 5, so even the lowest score shows one star. The text
        // below shows this count in brackets, not the raw score.
        val starsCount = ProtocolRatingCalculator.stars(score).coerceIn(1, 5)

        // Works for any number of star children. Only the first `starsCount` are lit.
        for (i in 0 until starsLayout.childCount) {
            val star = starsLayout.getChildAt(i) as ImageView
            star.setImageResource(if (i < starsCount) R.drawable.star_on_d else R.drawable.star_off_d)
        }

        scoreText.text = "($starsCount)"
        ratingLayout.visibility = View.VISIBLE
        statusText.visibility = View.GONE
    }

    /**
     * Re-rates protocols after the presenter computes final scores. Protocols without stored
     * details are skipped, so a score can never be cached without details.
     */
    override fun updateScores(finalScores: Map<Protocol, Float>) {
        finalScores.forEach { (protocol, score) ->
            val details = when (protocol) {
                Protocol.OPENVPN -> openVpnDetailedStatus
                Protocol.SS -> ssDetailedStatus
                Protocol.WG -> wgDetailedStatus
            } ?: return@forEach

            // OK or FAILED is derived from the details' connection text, since no status is passed
            // in here.
            val status = if (details.connection == "OK")
                VpnProtocolChecker.ProtocolCheckStatus.OK
            else
                VpnProtocolChecker.ProtocolCheckStatus.FAILED

            diagnosticsCache.saveResult(protocol, status, score, details)
            showRating(protocol, score)

            showDetailsIfExpanded(protocol)
        }
    }

    /**
     * These getters map a protocol to its row widget. Each `when` is exhaustive over the enum, so
     * a new protocol fails to compile until it is added.
     */
    fun getStatusViewForProtocol(protocol: Protocol): TextView =
        when (protocol) {
            Protocol.OPENVPN -> openVpnStatusText
            Protocol.SS -> ssStatusText
            Protocol.WG -> wgStatusText
        }

    fun getRatingContainerForProtocol(protocol: Protocol): LinearLayout =
        when (protocol) {
            Protocol.OPENVPN -> openVpnRatingLayout
            Protocol.SS -> ssRatingLayout
            Protocol.WG -> wgRatingLayout
        }

    fun getStarsForProtocol(protocol: Protocol): LinearLayout =
        when (protocol) {
            Protocol.OPENVPN -> openVpnStars
            Protocol.SS -> ssStars
            Protocol.WG -> wgStars
        }

    fun getScoreTextForProtocol(protocol: Protocol): TextView =
        when (protocol) {
            Protocol.OPENVPN -> openVpnScoreText
            Protocol.SS -> ssScoreText
            Protocol.WG -> wgScoreText
        }

    fun getDateTextForProtocol(protocol: Protocol): TextView =
        when (protocol) {
            Protocol.OPENVPN -> openVpnDateText
            Protocol.SS -> ssDateText
            Protocol.WG -> wgDateText
        }

    fun getDetailsButtonForProtocol(protocol: Protocol): ImageView =
        when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsButton
            Protocol.SS -> ssDetailsButton
            Protocol.WG -> wgDetailsButton
        }

    /**
     * Rebuilds all rows from storage. Protocols with no saved entry are explicitly reset to not
     * checked rather than left as they were.
     */
    override fun restoreFromCache() {
        Protocol.values().forEach { protocol ->
            if (diagnosticsCache.loadResult(protocol) != null) {
                restoreCachedResult(protocol)
            } else {
                updateProtocolStatus(
                    protocol = protocol,
                    status = VpnProtocolChecker.ProtocolCheckStatus.NOT_CHECKED,
                    error = null,
                    details = null,
                    score = null
                )
            }
        }
    }

    /**
     * Clears animation and progress bookkeeping only. Row texts and cached results stay.
     */
    override fun reset() = resetAll()

    /**
     * Calls, by reflection, the first public presenter method whose name and parameter count
     * match. It returns true if the call was made.
     */
    fun invokeFirstAvailable(methodNames: Array<String>, args: Array<Any?>): Boolean {
        return try {
            val p = presenter
            val cls = p.javaClass

            for (name in methodNames) {
                // Parameter types are not compared, only their count. The first match in
                // `Class.methods` order wins, and that includes inherited public methods.
                val m = cls.methods.firstOrNull { it.name == name && it.parameterTypes.size == args.size }
                if (m != null) {
                    m.isAccessible = true
                    m.invoke(p, *args)
                    return true
                }
            }
            false
        } catch (t: Throwable) {
            false
        }
    }

    fun checkWithPreloadedConfig(protocol: Protocol): Boolean {
        // Preloaded-config checks are tried only if the emergency preload call succeeded.
        if (!emergencyPreloadOk) return false
        return invokeFirstAvailable(
            arrayOf(
                "onCheckProtocolClickedWithPreloadedConfig",
                "onCheckProtocolClickedUsingPreloadedConfig"
            ),
            arrayOf<Any?>(protocol)
        )
    }

    /**
     * Arms the stop/restart handshake, then runs `onStopped` right away. A restart is planned only
     * when emergency mode was active.
     */
    fun stopVpnThen(onStopped: () -> Unit) {
        val nav = navigationActivity
        val shouldRestart = nav?.isEmergencyModeActive() == true

        vpnStopPending = true
        vpnStopHandled = false
        restartAfterStop = shouldRestart
        restartDeferred = false

        if (shouldRestart && nav != null) {
            val mode = nav.emergencyMode
            // Only an emergency mode whose state is active is stopped. Otherwise the flags are
            // still armed and `onStopped` still runs.
            if (mode != null && mode.state.isActive()) {
                nav.emergencyMode?.stop()
            }
        }

        onStopped()
    }

    fun resumeAfterVpnStop() {
        // One-shot: after one `stopVpnThen`, only the first of idle buttons, end of a full run or
        // pause gets past this guard.
        if (!vpnStopPending || vpnStopHandled) return
        vpnStopPending = false
        vpnStopHandled = true

        if (restartAfterStop) {
            val nav = navigationActivity
            if (nav != null) {
                nav.launchVpnIfNeeded()
                restartDeferred = false
            } else {
                // With no `NavigationActivity` attached, the restart waits for `onResume`.
                restartDeferred = true
            }
            restartAfterStop = false
        }
    }

    fun restoreCachedResult(protocol: Protocol) {
        val result = diagnosticsCache.loadResult(protocol) ?: return
        val details = result.detailedStatus

        // Only saved OK results are shown again. Any other saved status is removed and the row
        // reset, including FAILED entries saved by `updateProtocolStatus`.
        if (result.status != "OK") {
            val key = DiagnosticsCache.getStorageKey(protocol)
            diagnosticsCache.prefs.edit().remove(key).apply()
            showNotChecked(protocol)
            return
        }

        when (protocol) {
            Protocol.OPENVPN -> openVpnDetailedStatus = details
            Protocol.SS -> ssDetailedStatus = details
            Protocol.WG -> wgDetailedStatus = details
        }

        val dateText = getDateTextForProtocol(protocol)
        val detailsButton = getDetailsButtonForProtocol(protocol)

        showRating(protocol, result.stars)

        val ctx = requireContext()
        // Example: saved 3 h 20 min ago gives 12000 s, 200 min, 3 h and 0 d, so the hour format
        // gets 3. A timestamp in the future gives negative values and falls to "now".
        val elapsedMs = System.currentTimeMillis() - result.timestamp
        val elapsedSec = elapsedMs / 1000
        val minutes = elapsedSec / 60
        val hours = minutes / 60
        val days = hours / 24

        dateText.text = when {
            days > 0 -> ctx.getString(R.string.vpn_time_d_min_ago_format, days)
            hours > 0 -> ctx.getString(R.string.vpn_time_h_min_ago_format, hours)
            minutes > 0 -> ctx.getString(R.string.vpn_time_min_ago_format, minutes)
            else -> ctx.getString(R.string.vpn_time_now)
        }

        dateText.visibility = View.VISIBLE
        detailsButton.visibility = View.VISIBLE

        showDetailsIfExpanded(protocol)
    }

    fun resetAll() {
        // Each animator is cancelled before the map is cleared, because cancelling runs the end
        // callback that writes a value back into `progressByProtocol`.
        progressAnimators.forEachIndexed { i, anim ->
            anim?.cancel()
            progressAnimators[i] = null
        }
        progressByProtocol.clear()
        checkingInProgress.fill(false)
    }

    /**
     * Same order as `resetAll` for one protocol: the cancel's end callback writes its target
     * first, and the removal below then erases it.
     */
    fun resetProtocolState(protocol: Protocol) {
        val index = protocol.ordinal
        progressAnimators[index]?.cancel()
        progressAnimators[index] = null
        progressByProtocol.remove(protocol)
        checkingInProgress[index] = false
    }

    fun requireVpnPermission(onPermissionGranted: () -> Unit) {
        // While `App.isConnected` is true, only a message is shown and the action is never run.
        if (App.isConnected) {
            showMessage(requireActivity(), R.string.vpn_not_support)
            return
        }
        context?.let { ctx ->
            val nav = navigationActivity

            // In emergency mode the action runs at once, without the system consent check.
            if (nav?.isEmergencyModeActive() == true) {
                onPermissionGranted()
                return
            }

            // `VpnService.prepare` returns null when consent already exists, so the action runs
            // immediately.
            val intent = VpnService.prepare(ctx)
            if (intent == null) {
                onPermissionGranted()
                return
            }

            // A request made while a prompt is open is dropped, not queued.
            if (pendingAction == null) {
                pendingAction = onPermissionGranted
                vpnPermissionLauncher.launch(intent)
            }
        }
    }

    /**
     * `also` returns the old flag before flipping it. Opening shows stored details; without
     * details, or when closing, the panel is hidden.
     */
    fun toggleDetails(protocol: Protocol) {
        val expanded = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsShown.also { openVpnDetailsShown = !openVpnDetailsShown }
            Protocol.SS -> ssDetailsShown.also { ssDetailsShown = !ssDetailsShown }
            Protocol.WG -> wgDetailsShown.also { wgDetailsShown = !wgDetailsShown }
        }

        if (!expanded) {
            val details = when (protocol) {
                Protocol.OPENVPN -> openVpnDetailedStatus
                Protocol.SS -> ssDetailedStatus
                Protocol.WG -> wgDetailedStatus
            }
            if (details != null) {
                showDetails(protocol, details)
                return
            }
        }

        hideDetailsLayout(protocol)
    }

    /**
     * Builds the details text from the stored status, mapping each metric to 5, 3 or 1 stars by
     * fixed thresholds. A missing metric reads "Not checked".
     */
    fun showDetails(protocol: Protocol, details: VpnProtocolChecker.DetailedStatus) {
        val container = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsLayout
            Protocol.SS -> ssDetailsLayout
            Protocol.WG -> wgDetailsLayout
        }

        val label = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsText
            Protocol.SS -> ssDetailsText
            Protocol.WG -> wgDetailsText
        }

        val builder = StringBuilder()
        builder.append("📡 Connection: ${details.connection}\n")
        builder.append("🌐 IP: ${details.ip}\n")

        if (details.ping != null) {
            // Example: ping 120 is not below 80 but is at most 150, so it gets 3 stars, shown as
            // ★★★☆☆.
            builder.append("⚡ Ping: ${starRating(
                when {
                    details.ping < 80 -> 5
                    details.ping <= 150 -> 3
                    else -> 1
                }
            )}\n")
        } else {
            builder.append("⚡ Ping: Not checked\n")
        }

        if (details.stability != null) {
            // Stability is rated like ping: lower values get more stars.
            builder.append("📊 Stability: ${starRating(
                when {
                    details.stability < 20 -> 5
                    details.stability <= 55 -> 3
                    else -> 1
                }
            )}\n")
        } else {
            builder.append("📊 Stability: Not checked\n")
        }

        // A recorded error takes priority over any measured value for download, and the same holds
        // for upload below.
        if (details.downloadError != null) {
            builder.append("\u2b07\ufe0f Download: Failed (${details.downloadError})\n")
        } else if (details.download != null) {
            // Download and upload use inclusive lower bounds, so higher values get more stars.
            // Example: download 5.0 gets 3 stars and 9.9 also gets 3.
            builder.append("\u2b07\ufe0f Download: ${starRating(
                when {
                    details.download >= 10.0 -> 5
                    details.download >= 5.0 -> 3
                    else -> 1
                }
            )}\n")
        } else {
            builder.append("\u2b07\ufe0f Download: Not checked\n")
        }

        if (details.uploadError != null) {
            builder.append("\u2b06\ufe0f Upload: Failed (${details.uploadError})")
        } else if (details.upload != null) {
            builder.append("\u2b06\ufe0f Upload: ${starRating(
                when {
                    details.upload >= 5.0 -> 5
                    details.upload >= 2.0 -> 3
                    else -> 1
                }
            )}")
        } else {
            builder.append("\u2b06\ufe0f Upload: Not checked")
        }

        // Any trailing newline is trimmed before the text is shown.
        label.text = builder.toString().trimEnd('\n')
        container.visibility = View.VISIBLE
    }

    fun hideDetailsLayout(protocol: Protocol) {
        val container = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsLayout
            Protocol.SS -> ssDetailsLayout
            Protocol.WG -> wgDetailsLayout
        }
        container.visibility = View.GONE
    }
    /**
     * Always returns five symbols. Example: 3 gives ★★★☆☆, and -2 is raised to 0 and gives ☆☆☆☆☆.
     */
    fun starRating(stars: Int): String {
        val count = stars.coerceIn(0, 5)
        return "★".repeat(count) + "☆".repeat(5 - count)
    }

    fun updateWebrtcButton() {
        // The WebRTC check is enabled only while a VPN is connected. Otherwise a hint explains why
        // the button is disabled.
        val vpnOn = App.isConnected

        webrtcCheckButton.isEnabled = vpnOn
        webrtcCheckButton.alpha = if (vpnOn) 1f else 0.5f

        webrtcVpnHintText.visibility =
            if (vpnOn) View.GONE else View.VISIBLE
    }

    /**
     * Null when the fragment is detached or hosted by another activity. Every caller checks for
     * that.
     */
    val navigationActivity: NavigationActivity?
        get() = activity as? NavigationActivity

    /**
     * Rebuilds every row from `serviceResults` on each call using the current filter, then updates
     * the cycle button's label.
     */
    fun updateServicesDisplay() {
        servicesListLayout.removeAllViews()

        val items = serviceResults.values.let { list ->
            when (servicesFilterMode) {
                1 -> list.filter { it.service.level == 1 }
                2 -> list.filter { it.service.level <= 2 }
                3 -> list.filter { it.service.level <= 3 }
                else -> list.sortedBy { it.ok }
            }
        }

        items.forEach { item ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 12, 0, 12)
            }

            val topRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val nameView = TextView(requireContext()).apply {
                text = "${item.service.icon} ${item.service.name}"
                textSize = 14f
                setTextColor(context.getColor(R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val context = requireContext()
            val errorKind = item.errorKind
            val statusCode = item.statusCode

            val okText = context.getString(R.string.vpn_service_ok)
            val blockText = context.getString(R.string.vpn_service_blocked)

            // Branch order matters. Successes are labelled by HTTP code, and failures check DNS,
            // timeout and refused before 451, then SSL, then any code. Example: an SSL failure
            // with code 451 shows the 451 message.
            val statusMessage = when {
                item.ok && statusCode == 200 ->
                    context.getString(R.string.vpn_service_status_ok, okText)

                item.ok && statusCode == 400 ->
                    context.getString(R.string.vpn_service_status_partial, okText)

                item.ok && statusCode == 403 ->
                    context.getString(R.string.vpn_service_status_forbidden, okText)

                item.ok && statusCode != null ->
                    context.getString(R.string.vpn_service_status_http, okText, statusCode)

                item.ok ->
                    context.getString(R.string.vpn_service_status_connected, okText)

                errorKind == "DNS" -> context.getString(R.string.vpn_service_error_dns)
                errorKind == "TIMEOUT" -> context.getString(R.string.vpn_service_error_timeout)
                errorKind == "REFUSED" -> context.getString(R.string.vpn_service_error_refused)
                statusCode == 451 -> context.getString(R.string.vpn_service_error_451)
                errorKind == "SSL" -> context.getString(R.string.vpn_service_error_ssl)
                statusCode != null -> context.getString(R.string.vpn_service_error_http, blockText, statusCode)
                errorKind != null -> context.getString(R.string.vpn_service_error_generic, blockText)
                else -> context.getString(R.string.vpn_service_error_generic, blockText)
            }

            // The first line of the message sits right of the service name. Only a second line, if
            // present, is added below as an indented detail.
            val parts = statusMessage.split("\n")

            val statusView = TextView(requireContext()).apply {
                text = parts[0]
                textSize = 14f
                setTextColor(context.getColor(R.color.text_primary))
                gravity = android.view.Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            topRow.addView(nameView)
            topRow.addView(statusView)
            row.addView(topRow)

            if (parts.size > 1) {
                val details = parts[1]
                row.addView(TextView(requireContext()).apply {
                    text = "       $details"
                    textSize = 12f
                    setTextColor(context.getColor(R.color.pings))
                    setPadding(0, 4, 0, 0)
                })
            }

            servicesListLayout.addView(row)
        }

        // The label reads "show all" while results exist above the current level, and "show fewer"
        // otherwise. Example: mode 1 with a level-3 result shows "show all", and mode 4 always
        // shows "show fewer".
        if (showAllServicesButton.visibility == View.VISIBLE) {
            val hasBlockedInNextLevel = when (servicesFilterMode) {
                1 -> serviceResults.values.any { it.service.level >= 2 }
                2 -> serviceResults.values.any { it.service.level >= 3 }
                3 -> serviceResults.values.any { it.service.level >= 4 }
                else -> false
            }

            showAllServicesButton.text =
                if (hasBlockedInNextLevel) getString(R.string.vpn_diagnostics_show_all)
                else getString(R.string.vpn_diagnostics_show_fewer)
        }
    }

    /**
     * Redraws an open panel with fresh details after a status change. An open flag with no details
     * is reset to closed.
     */
    fun showDetailsIfExpanded(protocol: Protocol) {
        val isExpanded = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsShown
            Protocol.SS -> ssDetailsShown
            Protocol.WG -> wgDetailsShown
        }

        if (!isExpanded) return

        val details = when (protocol) {
            Protocol.OPENVPN -> openVpnDetailedStatus
            Protocol.SS -> ssDetailedStatus
            Protocol.WG -> wgDetailedStatus
        }

        if (details != null) {
            showDetails(protocol, details)
        } else {
            markDetailsCollapsed(protocol)
        }
    }

    /**
     * Clears the flag and hides the panel together, so the two stay in step.
     */
    fun markDetailsCollapsed(protocol: Protocol) {
        when (protocol) {
            Protocol.OPENVPN -> openVpnDetailsShown = false
            Protocol.SS -> ssDetailsShown = false
            Protocol.WG -> wgDetailsShown = false
        }
        hideDetailsLayout(protocol)
    }

    companion object {
        @JvmStatic
        fun updateCheckLabel(
            checking: Boolean,
            current: Protocol?,
            checkingText: String,
            idleText: String,
            target: TextView,
            protocol: Protocol
        ) {
            // Example: checking SS while called for WG gives idle text, disabled, at half alpha.
            // When not checking, every label is idle and enabled.
            target.text = if (checking && current == protocol) checkingText else idleText
            target.isEnabled = !checking || current == protocol
            target.alpha = if (target.isEnabled) 1f else 0.5f
        }
    }
}
