/*
 * Checks whether a WebRTC page reveals device addresses while the VPN is up. A click first runs
 * ipChecker for the VPN and physical addresses, then loads a hidden page whose script gathers ICE
 * candidates and passes each line through JsBridge into messages. The first message, the 5 s
 * fallback or the 15 s timeout leads to postResult, which pulls private IPv4 addresses from the
 * candidate lines and compares them with ipChecker's lists to choose a status. checkStarted and
 * resultPosted limit each check to one rendered result, and onDestroyView cancels every pending
 * timer.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import java.util.Collections
import java.util.regex.Pattern

class WebRtcCheckFragment : BaseFragment() {
    companion object {
        const val INDEX_ZERO = 0
    }
    private lateinit var btnCheck: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var resultContainer: LinearLayout
    private lateinit var statusContainer: LinearLayout
    private lateinit var iconStatus: ImageView
    private lateinit var textPublicIps: TextView
    private lateinit var textLocalIps: TextView
    private lateinit var textLeak: TextView
    private lateinit var textLeakedIps: TextView
    private lateinit var textStatus: TextView
    private lateinit var textInstructions: TextView

    private var lastError: String? = null
    /**
     * Set by postResult and reset on each click; once true, later results and a late ipChecker
     * callback are ignored.
     */
    private var resultPosted = false
    /**
     * Private and never cleared here, so after the first check onResume stops refreshing the
     * button and shows the error panel whenever the VPN is down.
     */
    private var checkStarted = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ipChecker = IpCheckerHelper()
    /**
     * Holds the raw bridge lines in arrival order; they are joined with newlines for analyze.
     */
    private val messages = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Hard limit of 15 s: with nothing received it shows a network error, otherwise it renders
     * whatever has arrived.
     */
    private val timeoutTask = Runnable {
        if (messages.isEmpty()) {
            showError(getString(R.string.error_network))
        } else {
            postResult(messages.joinToString("\n"))
        }
    }
    /**
     * Acts only when the page has sent nothing, adding the marker that postResult turns into the
     * no-STUN status.
     */
    private val fallbackTask = Runnable {
        if (messages.isEmpty()) {
            messages += "stun:fallback"
            postResult(messages.joinToString("\n"))
        }
    }
    /**
     * Posted 2 s after the first candidate. It renders whatever has been collected when it
     * fires.
     */
    private val finalTask = Runnable {
        postResult(messages.joinToString("\n"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_webrtc_check, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnCheck = view.findViewById(R.id.btnWebRtcCheck)
        progressBar = view.findViewById(R.id.progressBar)
        webView = view.findViewById(R.id.webViewHidden)
        resultContainer = view.findViewById(R.id.resultContainer)
        statusContainer = view.findViewById(R.id.statusContainer)
        iconStatus = view.findViewById(R.id.iconStatus)
        textPublicIps = view.findViewById(R.id.textPublicIps)
        textLocalIps = view.findViewById(R.id.textLocalIps)
        textLeak = view.findViewById(R.id.textLeak)
        textLeakedIps = view.findViewById(R.id.textLeakedIps)
        textStatus = view.findViewById(R.id.textStatus)
        textInstructions = view.findViewById(R.id.textInstructions)
        // JavaScript is needed for the probe script, and the bridge name must match the
        // AndroidBridge object that send() calls in htmlPage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(JsBridge(), "AndroidBridge")
        // Before any check the button is disabled and dimmed to half opacity while App.isConnected
        // is false.
        updateCheckButton()
        btnCheck.setOnClickListener {
            // A check only starts when App.isConnected is true. Otherwise the error panel is
            // shown.
            if (!App.isConnected) {
                showError(getString(R.string.title_vpn_connection_required))
                return@setOnClickListener
            }
            // Each run starts from a clean state, so results from the previous check can neither
            // block nor mix into this one.
            lastError = null
            resultPosted = false
            checkStarted = true
            messages.clear()
            resultContainer.visibility = View.GONE
            textLeakedIps.text = ""
            progressBar.visibility = View.VISIBLE
            // The page is passed as base64 so that characters such as '#' or '%' in the script are
            // not read as URL syntax by loadData.
            // The public IP and the device's addresses come first (ipChecker); the page runs once
            // they are known.
            ipChecker.check(IpCheckerHelper.IpCheckCallback { _, _ ->
                if (!isAdded || resultPosted) return@IpCheckCallback
                val htmlData = Base64.encodeToString(htmlPage.toByteArray(), Base64.NO_PADDING)
                webView.loadData(htmlData, "text/html", "base64")
                // The 5 s fallback gives the no-STUN result when the page sends nothing; the first
                // candidate arms the 2 s finalTask instead, and postResult clears the others.
                mainHandler.postDelayed(timeoutTask, 15000)
                mainHandler.postDelayed(fallbackTask, 5000)
            })
        }
    }

    /**
     * Pending timers, and results and bridge messages still queued, are removed before the view
     * goes away, because they touch views that are about to be released.
     */
    override fun onDestroyView() {
        mainHandler.removeCallbacksAndMessages(null)
        // Loading about:blank replaces the page and stops its script, and the WebView is removed
        // from its parent before destroy because a WebView has to leave the view hierarchy before
        // it is destroyed.
        view?.findViewById<WebView>(R.id.webViewHidden)?.apply {
            stopLoading()
            loadUrl("about:blank")
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        super.onDestroyView()
    }

    /**
     * Back navigation mode is turned off here and turned on again in onResume, so it is set only
     * while this screen is in front.
     */
    override fun onPause() {
        super.onPause()
        (activity as? NavigationActivity)?.setBackNavigationMode(isBackNavigationMode = false)
    }

    override fun onResume() {
        super.onResume()
        // Before any check, or while connected, the screen stays usable; once a check has run and
        // the VPN is down, for example after the connection drops in the background, the error
        // panel replaces the result.
        if (App.isConnected || !checkStarted) {
            if (!checkStarted) {
                updateCheckButton()
            }
            (activity as? NavigationActivity)?.setBackNavigationMode(isBackNavigationMode = true)
        } else {
            showError(getString(R.string.title_vpn_connection_required))
        }
    }

    /**
     * Does nothing after the first check, so later calls never re-enable or dim the button.
     */
    private fun updateCheckButton() {
        if (isAdded && !checkStarted) {
            btnCheck.isEnabled = App.isConnected
            btnCheck.alpha = if (App.isConnected) 1f else 0.5f
        }
    }

    /**
     * Cancels all three timers so a pending one cannot render over the error; resultPosted is left
     * unchanged, so a later postResult can still replace this panel.
     */
    private fun showError(message: String) {
        mainHandler.removeCallbacks(timeoutTask)
        mainHandler.removeCallbacks(fallbackTask)
        mainHandler.removeCallbacks(finalTask)
        // The panel is updated through mainHandler, so onDestroyView drops it if the view goes
        // away first.
        mainHandler.post {
            progressBar.visibility = View.GONE
            resultContainer.visibility = View.VISIBLE
            statusContainer.visibility = View.VISIBLE
            iconStatus.setImageResource(android.R.drawable.ic_dialog_alert)
            iconStatus.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.status_leak))
            textStatus.text = getString(R.string.detailed_status_error, message)
            textStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
            textPublicIps.visibility = View.GONE
            textLocalIps.visibility = View.GONE
            textLeak.visibility = View.GONE
            textLeakedIps.visibility = View.GONE
            textInstructions.visibility = View.GONE
        }
    }

    private fun postResult(message: String) {
        // resultPosted is set at once, before the post, so a second caller in the same check
        // returns here even though nothing has been drawn yet.
        if (!checkStarted || resultPosted) return
        resultPosted = true
        mainHandler.removeCallbacks(timeoutTask)
        mainHandler.removeCallbacks(fallbackTask)
        mainHandler.removeCallbacks(finalTask)
        mainHandler.post {
            progressBar.visibility = View.GONE
            resultContainer.visibility = View.VISIBLE

            // When ipChecker has not finished, or reports failure below, the page's candidates are
            // not analysed and a fixed error status is shown.
            if (!ipChecker.wasCompleted) {
                statusContainer.visibility = View.VISIBLE
                iconStatus.setImageResource(android.R.drawable.ic_dialog_alert)
                iconStatus.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.status_leak))
                textStatus.text = getString(R.string.detailed_status_no_network)
                textStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
                textPublicIps.visibility = View.GONE
                textLocalIps.visibility = View.GONE
                textLeak.visibility = View.GONE
                textLeakedIps.visibility = View.GONE
                textInstructions.visibility = View.GONE
                return@post
            }

            if (ipChecker.ipCheckFailed) {
                statusContainer.visibility = View.VISIBLE
                iconStatus.setImageResource(android.R.drawable.ic_dialog_alert)
                iconStatus.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.status_leak))
                textStatus.text = getString(R.string.detailed_status_ip_failed)
                textStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
                textPublicIps.visibility = View.GONE
                textLocalIps.visibility = View.GONE
                textLeak.visibility = View.GONE
                textLeakedIps.visibility = View.GONE
                textInstructions.visibility = View.GONE
                return@post
            }

            val analysis = analyze(message)
            // The message is only the marker when the fallback fired with nothing collected, or
            // when the marker was the first bridge message.
            val wasDefaultMessage = message == "stun:fallback"

            val vpnIps = ipChecker.vpnIps
            val physicalIps = ipChecker.physicalIps

            // Without VPN addresses there is nothing to compare against, so a placeholder is shown
            // in the leak color.
            if (vpnIps.isEmpty()) {
                val info = getString(R.string.ip_info_empty)
                textPublicIps.text = getString(R.string.public_ip, info)
                textPublicIps.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
            } else {
                val info = vpnIps.joinToString("\n")
                textPublicIps.text = getString(R.string.public_ip, info)
                textPublicIps.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_primary
                    )
                )
            }

            // analyze keeps only private addresses, so this line never lists public ones.
            if (analysis.localIps.isEmpty()) {
                val info = getString(R.string.ip_info_empty)
                textLocalIps.text = getString(R.string.local_ip, info)
                textLocalIps.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
            } else {
                val info = analysis.localIps.joinToString("\n")
                textLocalIps.text = getString(R.string.local_ip, info)
                textLocalIps.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_primary
                    )
                )
            }
            textPublicIps.visibility = View.VISIBLE
            textLocalIps.visibility = View.VISIBLE

            val leakedIpsList = mutableListOf<String>()
            var statusText: String
            var icon: Int
            var tint: Int
            var showLeakInfo = false

            // No candidates from STUN and no VPN address lead to the same no-STUN status, and no
            // leak is reported.
            if (wasDefaultMessage) {
                statusText = getString(R.string.detailed_status_no_stun)
                icon = android.R.drawable.ic_dialog_alert
                tint = R.color.status_leak
            } else if (vpnIps.isEmpty()) {
                statusText = getString(R.string.detailed_status_no_stun)
                icon = android.R.drawable.ic_dialog_alert
                tint = R.color.status_leak
            } else {
                val leakedPhysicalIps = physicalIps.filter { physicalIp ->
                    analysis.localIps.any { it == physicalIp }
                }

                val leakedVpnIps = vpnIps.filter { vpnIp ->
                    analysis.localIps.any { localIp ->
                        localIp == vpnIp && localIp.startsWith("10.")
                    }
                }

                leakedIpsList.addAll(leakedPhysicalIps)
                leakedIpsList.addAll(leakedVpnIps)

                // A physical leak takes priority over a duplicate VPN address, but both kinds are
                // listed, physical addresses first.
                when {
                    leakedPhysicalIps.isNotEmpty() -> {
                        statusText = getString(R.string.detailed_status_leak_physical)
                        icon = android.R.drawable.ic_dialog_alert
                        tint = R.color.status_leak
                        showLeakInfo = true
                    }

                    leakedVpnIps.isNotEmpty() -> {
                        statusText = getString(R.string.detailed_status_leak_duplicate)
                        icon = android.R.drawable.ic_dialog_alert
                        tint = R.color.status_leak
                        showLeakInfo = true
                    }

                    else -> {
                        statusText = getString(R.string.detailed_status_no_leak)
                        icon = R.drawable.ic_check
                        tint = R.color.status_ok
                    }
                }
            }

            statusContainer.visibility = View.VISIBLE
            iconStatus.setImageResource(icon)
            iconStatus.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), tint))
            textStatus.text = statusText
            textStatus.setTextColor(ContextCompat.getColor(requireContext(), tint))

            if (showLeakInfo) {
                textLeakedIps.visibility = View.VISIBLE
                textLeakedIps.text = getString(R.string.leaked_ips, leakedIpsList.joinToString("\n"))
                textLeakedIps.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
            } else {
                textLeakedIps.visibility = View.GONE
            }

            if (showLeakInfo) {
                textInstructions.visibility = View.VISIBLE
                textInstructions.text = getString(R.string.leak_instructions)
                textInstructions.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_leak))
            } else {
                textInstructions.visibility = View.GONE
                textInstructions.text = ""
            }

            // textLeak is hidden on every path, and the leaked addresses are shown through
            // textLeakedIps instead.
            textLeak.visibility = View.GONE

            if (!isAdded) {
                lastError = getString(R.string.title_page_discon)
            } else {
                lastError = null
            }
        }
    }

    /**
     * Methods marked JavascriptInterface run on a WebView thread, so post moves each message to
     * the main thread before touching messages or the timers. Only the first message acts: e:,
     * err: or the marker finish at once with that message alone, while a candidate arms finalTask
     * for 2 s. Later messages are only appended, so a first "c:" line followed by "e:complete"
     * still waits the 2 s.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun post(msg: String) {
            mainHandler.post {
                messages += msg
                if (messages.size == 1) {
                    val shouldFinish = msg.startsWith("e:") || msg.startsWith("err:") || msg == "stun:fallback"
                    if (shouldFinish) {
                        mainHandler.removeCallbacks(fallbackTask)
                        mainHandler.removeCallbacks(finalTask)
                        postResult(msg)
                    } else {
                        mainHandler.removeCallbacks(fallbackTask)
                        mainHandler.removeCallbacks(finalTask)
                        mainHandler.postDelayed(finalTask, 2000)
                    }
                }
            }
        }
    }

    /**
     * The data channel gives the offer something to negotiate so that ICE gathering starts; the
     * script sends "c:" plus each candidate, "e:complete" when gathering ends and "err:" plus the
     * error on failure, and send swallows errors so that a missing bridge does not stop the
     * script.
     */
    private val htmlPage = """
        <!DOCTYPE html><html><head><meta charset="UTF-8"></head><body><script>
        (function(){
          function send(msg){ try { AndroidBridge.post(msg); } catch(e) {} }
          try {
            var cfg = { iceServers: [
              { urls: 'stun:stun.l.google.com:19302' },
              { urls: 'stun:stun1.l.google.com:19302' }
            ]};
            var pc = new RTCPeerConnection(cfg);
            pc.createDataChannel('probe');
            pc.onicecandidate = function(e) {
              if (e.candidate && e.candidate.candidate) send('c:' + e.candidate.candidate);
            };
            pc.onicegatheringstatechange = function() {
              if (pc.iceGatheringState === 'complete') send('e:complete');
            };
            pc.createOffer().then(function(d){ return pc.setLocalDescription(d); })
              .catch(function(err){ send('err:' + err); });
          } catch (err) { send('err:' + err); }
        })();
        </script></body></html>
    """.trimIndent()

    /**
     * analyze fills only localIps; the other fields keep their defaults.
     */
    data class Analysis(
        val publicIps: List<String> = emptyList(),
        val localIps: List<String> = emptyList(),
        val leak: Boolean = false,
        val leakedIps: List<String> = emptyList()
    )

    /**
     * Matches a dotted IPv4 address whose four numbers are each 0 to 255.
     */
    private val ipPattern = Pattern.compile("(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)")

    private fun analyze(raw: String): Analysis {
        // Only candidate lines are kept, with the "c:" prefix removed, so e:, err: and the marker
        // add no addresses.
        val candidates = raw.split("\n").filter { it.startsWith("c:") }.map { it.substring(2) }
        val local = mutableSetOf<String>()
        candidates.forEach { line ->
            if (line.length > 20) {
                val matcher = ipPattern.matcher(line)
                // Only the first match in each line is taken; in an ICE candidate line that is the
                // connection address, so a related address later in the line is ignored.
                if (matcher.find()) {
                    val candidateIp = matcher.group()
                    if (isPrivateIp(candidateIp)) {
                        // A set is used, so an address seen in several candidates is listed once.
                        local += candidateIp
                    }
                }
            }
        }
        return Analysis(localIps = local.toList())
    }

    private fun isPrivateIp(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false

        return when {
            parts[INDEX_ZERO] == "10" -> true
            parts[INDEX_ZERO] == "172" && parts[1].toInt() in 16..31 -> true
            parts[INDEX_ZERO] == "192" && parts[1] == "168" -> true
            parts[INDEX_ZERO] == "169" && parts[1] == "254" -> true
            else -> false
        }
    }
}
