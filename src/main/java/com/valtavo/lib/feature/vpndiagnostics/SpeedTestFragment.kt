/*
 * Runs a network speed test with one of two engines, chosen by radio button, and shows ping,
 * jitter, download and upload results alongside a timestamped diagnostic log. onCreateView binds
 * the views and resets them to dashes, picks the default engine from an optional base-URL
 * argument, and shows connection and public IP details. Start sets isRunning and fetches a server
 * list; tryNextServer then runs the chosen helper against servers[serverIndex] with one shared
 * callback. isRunning, servers and serverIndex are shared by the button, the callbacks and
 * stopTest. The log panel's expanded state survives recreation through the saved instance state.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.valtavo.lib.R
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each lateinit view is bound in onCreateView, so reading one before that throws
 * UninitializedPropertyAccessException.
 */
class SpeedTestFragment : BaseFragment() {
    private lateinit var rbOokla: RadioButton
    private lateinit var rbLibre: RadioButton
    lateinit var speedometerView: SpeedometerView
    lateinit var tvPing: TextView
    lateinit var tvJitter: TextView
    private lateinit var tvIpAddress: TextView
    private lateinit var tvConnectionStatus: TextView
    lateinit var tvDownloadSpeed: TextView
    lateinit var tvUploadSpeed: TextView
    lateinit var tvServerName: TextView
    lateinit var tvServerSponsor: TextView
    lateinit var tvServerDistance: TextView
    lateinit var btnStartTest: Button
    private lateinit var scrollSpeedTestContent: android.widget.ScrollView
    private lateinit var layoutLogsPanel: LinearLayout
    private lateinit var btnLogsExpand: TextView
    private lateinit var btnLogsCollapse: TextView
    lateinit var scrollDiagnosticLogs: android.widget.ScrollView
    lateinit var tvDiagnosticLogs: TextView
    
    private lateinit var networkInfoHelper: NetworkInfoHelper
    /**
     * Decides what the start button does: false starts a run, true cancels it. stopTest only acts
     * while it is true.
     */
    var isRunning: Boolean = false
    /**
     * Holds the raw current count from onProgress, not a percentage.
     */
    var progress: Int = 0
    private var logsExpanded: Boolean = false
    private val speedTestHelper = SpeedTestHelper()
    private val ooklaHelper = OoklaSpeedTestHelper()
    private val ipCheckerHelper = IpCheckerHelper()
    private val serverFetcher = SpeedTestServerFetcher()
    /**
     * Replaced on each successful fetch; serverIndex points into it.
     */
    var servers: List<SpeedTestServerFetcher.SpeedTestServer> = emptyList()
    /**
     * Reset to 0 after each fetch; this class never increments it, and every read is guarded
     * against running past servers.size.
     */
    var serverIndex: Int = 0
    var currentSpeed: Double = 0.0
    /**
     * Needle angle in degrees on a 270-degree dial, taken from the latest download sample.
     */
    var lastTestSweepAngle: Float = 0f
    /**
     * Sums every download sample; nothing in this class resets it between runs.
     */
    var lastRawSpeed: Double = 0.0
    /**
     * Progress as 0 to 100, derived in onProgress.
     */
    var speedTestResultPercentage: Int = 0

    private fun isLibreSelected(): Boolean = rbLibre.isChecked

    /**
     * Blank or whitespace-only values count as absent, so an argument of "  " yields null and
     * disables rbLibre.
     */
    private fun getLibreBaseUrl(): String? {
        return arguments?.getString(ARG_LIBRESPEED_BASE_URL)?.trim()?.takeIf { it.isNotEmpty() }
    }
    
    /**
     * Switches the log panel between a header-only strip and a share of the screen by changing
     * LinearLayout weights.
     */
    fun setLogsExpanded(expanded: Boolean) {
        logsExpanded = expanded
        
        // The casts assume both views sit directly in a LinearLayout; any other parent throws
        // ClassCastException.
        val scrollParams = scrollSpeedTestContent.layoutParams as LinearLayout.LayoutParams
        val logsParams = layoutLogsPanel.layoutParams as LinearLayout.LayoutParams
        
        if (expanded) {
            // Logs expanded - speed test content weight 3, logs weight 1
            scrollParams.weight = 3f
            logsParams.weight = 1f
            // Height 0 lets weight decide, so the spare height is split 3:1 between content and
            // panel.
            logsParams.height = 0 // Use weight for height
            scrollDiagnosticLogs.visibility = View.VISIBLE
            
            // Show collapse arrow, hide expand arrow
            btnLogsExpand.visibility = View.GONE
            btnLogsCollapse.visibility = View.VISIBLE
            
            // Restore default height behavior for diagnostic logs
            val logsScrollParams = scrollDiagnosticLogs.layoutParams as LinearLayout.LayoutParams
            // Height 0 with weight 1 makes the log scroller fill what the panel's header leaves
            // over.
            logsScrollParams.height = 0
            logsScrollParams.weight = 1f
            scrollDiagnosticLogs.layoutParams = logsScrollParams
        } else {
            // Logs collapsed - speed test content weight 1, logs weight 0 (WRAP_CONTENT)
            scrollParams.weight = 1f
            logsParams.weight = 0f
            // With the log scroller GONE, WRAP_CONTENT shrinks the panel to just its header row.
            logsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT // Show header at bottom
            scrollDiagnosticLogs.visibility = View.GONE
            
            // Show expand arrow, hide collapse arrow
            btnLogsExpand.visibility = View.VISIBLE
            btnLogsCollapse.visibility = View.GONE
        }
        
        scrollSpeedTestContent.layoutParams = scrollParams
        // The edited params take effect only once they are assigned back to the views.
        layoutLogsPanel.layoutParams = logsParams
        
        // Force layout update
        layoutLogsPanel.requestLayout()
    }

    /**
     * Steps run in a fixed order: views are bound first, because everything after writes to them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_speed_test, container, false)

        // Initialize views
        val rgEngine: RadioGroup = view.findViewById(R.id.rgEngine)
        rbOokla = view.findViewById(R.id.rbOokla)
        rbLibre = view.findViewById(R.id.rbLibre)
        speedometerView = view.findViewById(R.id.speedometerView)
        tvPing = view.findViewById(R.id.tvPing)
        tvJitter = view.findViewById(R.id.tvJitter)
        tvIpAddress = view.findViewById(R.id.tvIpAddress)
        tvConnectionStatus = view.findViewById(R.id.tvConnectionStatus)
        tvDownloadSpeed = view.findViewById(R.id.tvDownloadSpeed)
        tvUploadSpeed = view.findViewById(R.id.tvUploadSpeed)
        tvServerName = view.findViewById(R.id.tvServerName)
        tvServerSponsor = view.findViewById(R.id.tvServerSponsor)
        tvServerDistance = view.findViewById(R.id.tvServerDistance)
        btnStartTest = view.findViewById(R.id.btnStartTest)
        scrollSpeedTestContent = view.findViewById(R.id.scrollSpeedTestContent)
        layoutLogsPanel = view.findViewById(R.id.layoutLogsPanel)
        btnLogsExpand = view.findViewById(R.id.btnLogsExpand)
        btnLogsCollapse = view.findViewById(R.id.btnLogsCollapse)
        scrollDiagnosticLogs = view.findViewById(R.id.scrollDiagnosticLogs)
        tvDiagnosticLogs = view.findViewById(R.id.tvDiagnosticLogs)

        // Needs a context, so it can only be created once the fragment is attached.
        networkInfoHelper = NetworkInfoHelper(requireContext())
        
        // Use dark theme for speedometer
        speedometerView.setSpeedTestDarkTheme(true)

        // Initialize speedometer
        speedometerView.setMaxSpeed(500.0)
        
        // Engine selection: load both; prefer LibreSpeed if URL is present
        val hasLibreBaseUrl = getLibreBaseUrl() != null
        // Without a base URL rbLibre stays visible but disabled and faded to 45% opacity.
        rbLibre.isEnabled = hasLibreBaseUrl
        rbLibre.alpha = if (hasLibreBaseUrl) 1f else 0.45f

        // Default selection
        if (hasLibreBaseUrl) {
            // When the argument is present rbLibre is preselected, otherwise rbOokla.
            rbLibre.isChecked = true
        } else {
            rbOokla.isChecked = true
        }
        
        // The speedometer needle starts at 0 without animating.
        speedometerView.setSpeed(0.0, false)
        
        // Reset all values to default dash
        tvPing.text = getString(R.string.speed_test_dash)
        tvJitter.text = getString(R.string.speed_test_dash)
        tvIpAddress.text = getString(R.string.speed_test_dash)
        tvDownloadSpeed.text = getString(R.string.speed_test_dash)
        tvUploadSpeed.text = getString(R.string.speed_test_dash)
        tvServerName.text = getString(R.string.speed_test_dash)
        tvServerSponsor.text = getString(R.string.speed_test_dash)
        tvServerDistance.text = getString(R.string.speed_test_dash)

        // Set value text colors
        tvIpAddress.setTextColor(requireContext().getColor(R.color.speed_test_info_value))
        tvPing.setTextColor(requireContext().getColor(R.color.speed_test_info_label))
        tvJitter.setTextColor(requireContext().getColor(R.color.speed_test_info_label))
        
        // Initialize diagnostic logs
        tvDiagnosticLogs.text = getString(R.string.speed_test_logs_initial)

        // Get network info (connection + hotspot SSID best-effort)
        try {
            // Any exception here only marks the status "Unknown"; the rest of the screen still
            // builds.
            val info: NetworkInfoHelper.NetworkConnectionInfo = networkInfoHelper.getNetworkConnectionInfo()
            val connectionText = info.connectionLabel
            // With label "Wi-Fi" and SSID "Home" the status reads "Wi-Fi (Home)"; without an SSID
            // it shows just the label.
            val display = if (info.hotspotSsidOrNull == null) connectionText else "$connectionText (${info.hotspotSsidOrNull})"
            tvConnectionStatus.text = display
            // Use SSID initially (if available) or connection type
            val initialShortLabel = info.hotspotSsidOrNull ?: connectionText
            // tvServerSponsor shows the SSID or connection label until a run clears it and writes
            // the server name.
            tvServerSponsor.text = initialShortLabel
            appendLog("Connection: $display")
        } catch (e: Exception) {
            Log.e("SpeedTestFragment", "Error getting network info", e)
            tvConnectionStatus.text = "Unknown"
            appendLog("Error getting network info: ${e.message}")
        }

        // Get IP address (fire-and-forget)
        appendLog("Checking IP address...")
        // The screen does not wait for the lookup; its result arrives later through the callback.
        ipCheckerHelper.fetchPublicIp(object : IpCheckerHelper.IpCheckCallback {
            override fun onIpResult(ip: String?, error: String?) {
                // A null ip is treated as an error, and a null error message becomes an empty
                // string.
                if (ip != null) onIpAddressReceived(ip) else onError(error ?: "")
            }

            fun onIpAddressReceived(ipAddress: String) {
                // UI writes go through activity?.runOnUiThread, so nothing happens once the
                // fragment has no activity.
                activity?.runOnUiThread {
                    tvIpAddress.text = ipAddress
                }
                appendLog("IP Address: $ipAddress")
            }

            fun onError(error: String) {
                // Do not fail the screen for IP check; just log it and move on.
                activity?.runOnUiThread {
                    // On failure the field goes back to a dash rather than keeping an older value.
                    tvIpAddress.text = getString(R.string.speed_test_dash)
                }
                appendLog("Error fetching IP address: $error")
            }
        })

        // Applies the current flag, false on a fresh instance; onViewCreated runs afterwards and
        // may replace it with the saved state.
        setLogsExpanded(logsExpanded)

        // Set click listener for start test button
        btnStartTest.setOnClickListener {
            if (!isRunning) {
                startSpeedTest()
            } else {
                stopTest()
            }
        }
        
        // Set click listeners for expand/collapse arrows
        btnLogsExpand.setOnClickListener {
            setLogsExpanded(true)
        }
        btnLogsCollapse.setOnClickListener {
            setLogsExpanded(false)
        }

        return view
    }

    /** Append a timestamped line to diagnostic logs on the UI thread. */
    fun appendLog(message: String) {
        // The timestamp is taken when appendLog is called, not when the text reaches the view.
        val time = java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val line = "[$time] $message"
        // appendLog can be called from any thread because the view update is posted to the UI
        // thread.
        activity?.runOnUiThread {
            tvDiagnosticLogs.append(line + "\n")
            // Posting defers the scroll until after the appended text is laid out, so the view
            // ends on the newest line.
            scrollDiagnosticLogs.post { scrollDiagnosticLogs.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Resets the result fields, then fetches servers; the test itself starts only from the fetch
     * callback.
     */
    private fun startSpeedTest() {
        // Guards against double starts if this is called while a run is active.
        if (isRunning) return

        isRunning = true
        // During a run the button cancels it (clicking it while isRunning calls stopTest).
        btnStartTest.text = getString(R.string.test_cancel)
        // The button stays enabled so it can cancel the run.
        btnStartTest.isEnabled = true

        // Reset values
        tvPing.text = getString(R.string.speed_test_dash)
        tvJitter.text = getString(R.string.speed_test_dash)
        tvDownloadSpeed.text = getString(R.string.speed_test_dash)
        tvUploadSpeed.text = getString(R.string.speed_test_dash)
        // tvServerName is not reset here; it keeps the previous server until tryNextServer writes
        // the new one.
        tvServerSponsor.text = getString(R.string.speed_test_dash)
        speedometerView.setSpeed(0.0, false)
        speedometerView.setSweepAndStroke(0.0f, 0.0f, false)

        // Fetch server list then start test
        appendLog("Fetching speed test servers...")
        // Only rbLibre passes its base URL; the other engine passes null to the fetcher.
        serverFetcher.fetchServers(if (isLibreSelected()) getLibreBaseUrl() else null, object : SpeedTestServerFetcher.ServerFetchCallback {
            override fun onServersFetched(fetchedServers: List<SpeedTestServerFetcher.SpeedTestServer>) {
                // An empty list ends the run at once through stopTest, which also resets the
                // button.
                if (fetchedServers.isEmpty()) {
                    appendLog("Error: No speed test servers available")
                    stopTest()
                    return
                }
                
                servers = fetchedServers
                serverIndex = 0
                
                // Try first server
                tryNextServer()
            }

            override fun onError(error: String) {
                appendLog("Error fetching servers: $error")
                stopTest()
            }
        })
    }

    /** Formats a value with two decimals for display and diagnostic logs. */
    fun formatSpeed(mbps: Double): String {
        // Rounds to two decimals in the default locale, so 12.345 may show as "12.35" or "12,35";
        // it is also used for millisecond values.
        return String.format(Locale.getDefault(), "%.2f", mbps)
    }

    /**
     * Runs the chosen engine against servers[serverIndex]; when the list is exhausted the run ends
     * instead.
     */
    fun tryNextServer() {
        // The end-of-list check comes before the isRunning check, but stopTest itself does nothing
        // when no run is active.
        if (serverIndex >= servers.size) {
            appendLog("No more servers to try")
            stopTest()
            return
        }

        // A cancelled run stops here without starting another engine.
        if (!isRunning) return

        if (serverIndex >= servers.size) {
            Log.e("SpeedTestFragment", "tryNextServer: index out of bounds")
            stopTest()
            return
        }
        
        val server = servers[serverIndex]
        val serverUrl = server.url
        val serverName = server.name
        
        // Numbering starts at 1, so index 0 of 3 logs "1/3"; a null name falls back to the URL.
        appendLog("Trying server ${serverIndex + 1}/${servers.size}: ${serverName ?: serverUrl}")
        
        // Set server info immediately
        activity?.runOnUiThread {
            // The URL goes in tvServerName and the name, or else the URL, in tvServerSponsor.
            tvServerName.text = serverUrl
            // Set server sponsor from server name or URL as fallback
            tvServerSponsor.text = serverName ?: serverUrl
        }
        
        // Callback for both engines (same contract: UI updates + error handling)
        val callback = object : SpeedTestHelper.SpeedTestCallback {
            // One callback type serves both helpers, so both report through the same UI updates.
            override fun onJitter(jitter: Double) {
                activity?.runOnUiThread {
                    tvJitter.text = "${formatSpeed(jitter)} ms"
                    appendLog("Jitter: ${formatSpeed(jitter)} ms")
                }
            }

            // The ping is in milliseconds but still goes through formatSpeed for two decimals.
            override fun onPing(ping: Double) {
                activity?.runOnUiThread {
                    tvPing.text = "${formatSpeed(ping)} ms"
                    appendLog("Ping: ${formatSpeed(ping)} ms")
                }
            }

            override fun onDownloadSpeed(speedMbps: Double) {
                activity?.runOnUiThread {
                    tvDownloadSpeed.text = "${formatSpeed(speedMbps)} Mbps"
                    currentSpeed = speedMbps
                    speedometerView.setSpeed(speedMbps, animated = false)
                    // Update last test sweep angle for proper upload phase transition
                    val maxSpeed = speedometerView.getMaxSpeed()
                    // Clamped to 0..1, so speeds above the maximum pin the needle at the end of
                    // the dial.
                    val normalizedSpeed = (speedMbps / maxSpeed).coerceIn(0.0, 1.0)
                    // If getMaxSpeed returns the 500 set in onCreateView, 125 Mbps gives 0.25 and
                    // an angle of 67.5 degrees.
                    lastTestSweepAngle = (270.0 * normalizedSpeed).toFloat()
                    // Adds each sample rather than replacing the previous one.
                    lastRawSpeed += speedMbps
                    appendLog("Download: ${formatSpeed(speedMbps)} Mbps")
                }
            }

            // Sets currentSpeed to the upload value, overwriting the last download value.
            override fun onUploadSpeed(speedMbps: Double) {
                activity?.runOnUiThread {
                    tvUploadSpeed.text = "${formatSpeed(speedMbps)} Mbps"
                    currentSpeed = speedMbps
                    appendLog("Upload: ${formatSpeed(speedMbps)} Mbps")
                    // The upload is the last result of a run: the run ends with it.
                    stopTest()
                }
            }

            // progress is written on the callback's thread; only the percentage is computed on the
            // UI thread.
            override fun onProgress(current: Int, total: Int) {
                progress = current
                activity?.runOnUiThread {
                    // For 3 of 4 this gives 0.75 and 75%; total 0 gives NaN (0/0) or Infinity,
                    // which become 0% and 100% after the clamp and toInt.
                    val percentage = (current.toFloat() / total.toFloat())
                    speedTestResultPercentage = (percentage.coerceIn(0f, 1f) * 100f).toInt()
                }
            }

            // Errors whose text contains "cancelled" or "StandaloneCoroutine" are ignored
            // entirely. Any other error stops the test when serverIndex is already past the list;
            // otherwise SpeedTestLogRunnable logs it and moves the run on to the next server.
            override fun onError(error: String) {
                // Don't stop immediately - might just be cancellation from previous test
                // Only stop if it's a real error and we're out of servers
                if (!error.contains("cancelled", ignoreCase = true) &&
                    !error.contains("StandaloneCoroutine", ignoreCase = true)) {
                    // The bounds check prevents servers[serverIndex] from throwing when the index
                    // is already past the list.
                    if (serverIndex >= servers.size) {
                        // No more servers, stop
                        stopTest()
                        return
                    }
                    // The failed server's name and URL go to logcat only; the diagnostic panel
                    // gets the error through the runnable below.
                    val failedServer = servers[serverIndex]
                    Log.e("SpeedTestFragment", "onError: ${failedServer.name} ${failedServer.url} $error")
                    // The error moves the run on to the next server (or ends it after the last).
                    activity?.runOnUiThread(SpeedTestLogRunnable(this@SpeedTestFragment, error, 1))
                }
            }
        }

        // Run selected engine
        if (isLibreSelected()) {
            // This path passes only the server URL.
            speedTestHelper.runFullTest(
                serverUrl = serverUrl,
                callback = callback
            )
        } else {
            // A null uploadUrl is passed as an empty string.
            ooklaHelper.runFullTest(
                serverUrl = serverUrl,
                uploadUrlOverride = server.uploadUrl.orEmpty(),
                callback = callback
            )
        }
    }


    /**
     * Every exit path calls this: cancel, empty or failed fetch, no servers left, upload done, and
     * onPause.
     */
    fun stopTest() {
        // The guard makes repeated calls harmless, so "Speed test stopped" is logged once per run.
        if (!isRunning) return
        isRunning = false
        // Both helpers are stopped whichever engine was chosen.
        speedTestHelper.stop()
        ooklaHelper.stop()
        btnStartTest.text = getString(R.string.speed_test_start)
        btnStartTest.isEnabled = true
        // Only the needle speed returns to 0; the result text views keep the last values.
        speedometerView.setSpeed(0.0, false)
        appendLog("Speed test stopped")
    }

    /**
     * Only the log panel state is saved; an active run is not restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_LOGS_EXPANDED, logsExpanded)
    }

    /**
     * Runs after onCreateView, so the saved state overrides the default set there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restore expanded/collapsed state and layout
        super.onViewCreated(view, savedInstanceState)
        // The key check leaves the layout as it is when no state was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOGS_EXPANDED)) {
            setLogsExpanded(savedInstanceState.getBoolean(STATE_LOGS_EXPANDED, false))
        }
    }

    /**
     * Leaving the screen ends any run, so callbacks do not keep posting results while it is in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        // The safe cast makes the back-navigation calls do nothing under any other activity type.
        if (isRunning) stopTest()
        (activity as? NavigationActivity)?.setBackNavigationMode(false)
    }

    /**
     * Back-navigation mode is on only while this fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        (activity as? NavigationActivity)?.setBackNavigationMode(true)
    }

    /**
     * Stops both helpers without touching the views, which are being torn down; isRunning was
     * already reset in onPause if a run was active.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        speedTestHelper.stop()
        ooklaHelper.stop()
    }

    /**
     * Keys for the saved log panel state and the base-URL argument read by getLibreBaseUrl.
     */
    companion object {
        private const val STATE_LOGS_EXPANDED = "speed_test_logs_expanded"
        private const val ARG_LIBRESPEED_BASE_URL = "librespeed_base_url"
    }
}
