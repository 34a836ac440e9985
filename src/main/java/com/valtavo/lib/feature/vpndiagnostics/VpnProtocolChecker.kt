package com.valtavo.lib.feature.vpndiagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.pojo.AdSettings
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.speedtest.core.log.Logger
import com.valtavo.lib.util.Protocol
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Checks a VPN protocol against the test server of the ad settings, in the phases of
 * DiagnosticsProgressPhase: loads the protocol's config for the test server from the repository,
 * brings up a "Diagnostics Test" tunnel with it (VpnConnectionHelper), lets it settle, checks the
 * public IP seen through it against the server's, measures ping, download and upload on the test
 * server (SpeedTestServerFetcher, SpeedTestHelper) and checks the IP once more. The last IP check
 * decides OK or FAILED; the measurements go into the DetailedStatus. A check reports CHECKING when
 * it starts and one OK or FAILED at its end, then takes the tunnel down.
 *
 * start checks one protocol and reports to its callback; startAll checks OpenVPN, Shadowsocks and
 * WireGuard one after the other and reports every status to resultCallback.
 */
class VpnProtocolChecker(
    @JvmField val context: Context,
    private val repository: Repository,
    @JvmField val adSettings: AdSettings,
    private val settingPreferences: SettingPreferences,
    private val networkStateProvider: NetworkStateProvider?
) {

    enum class ProtocolCheckStatus {
        NOT_CHECKED,
        CHECKING,
        OK,
        FAILED
    }

    /**
     * What a check measured: connection and ip are "OK" or "FAILED", ping and stability (jitter)
     * in ms, download and upload in Mbps, or the error of a failed speed measurement.
     */
    data class DetailedStatus(
        val connection: String,
        val ip: String,
        val ping: Int?,
        val stability: Int?,
        val download: Double?,
        val upload: Double?,
        val downloadError: String?,
        val uploadError: String?
    )

    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val ipChecker = IpCheckerHelper()
    /** The speed test of the running check; IpRetryCheckCallback stops it when the check ends. */
    @JvmField var speedTestHelper = SpeedTestHelper()
    @JvmField internal var progressConfig: DiagnosticsProgressCheckConfig? = null
    /** Every status of a startAll run: protocol, status, message, details. */
    var resultCallback: ((Protocol, ProtocolCheckStatus, String?, DetailedStatus?) -> Unit)? = null

    @Volatile
    @JvmField var cancelled = false
    private val disposables = CompositeDisposable()
    private var connectionHelper: VpnConnectionHelper? = null

    /** The test server as a base URL (http://host[:port]/), or null when none is set. */
    val testServerUrl: String?
        get() = DiagnosticsSpeedTestConfig.normalizeUrl(adSettings.testServer?.trim()?.takeIf { it.isNotEmpty() })

    /** The test server's host: the server whose config is loaded and whose IP the tunnel must show. */
    val serverIp: String?
        get() = testServerUrl?.let { url -> runCatching { URL(url).host }.getOrNull() }

    internal fun start(
        protocol: Protocol,
        preloadedConfig: String?,
        config: DiagnosticsProgressCheckConfig,
        callback: (ProtocolCheckStatus, String?, DetailedStatus?) -> Unit
    ) {
        progressConfig = config
        config.reporter.progressSlot = config.protocolSlot
        callback(ProtocolCheckStatus.CHECKING, null, null)
        runCheck(protocol, preloadedConfig, callback)
    }

    internal fun startAll(startIndex: Int, config: DiagnosticsProgressCheckConfig) {
        checkProtocolAt(startIndex, config)
    }

    /** Checks the protocol at index of OpenVPN, Shadowsocks, WireGuard; ProtocolStatusCallback moves on to the next. */
    internal fun checkProtocolAt(index: Int, config: DiagnosticsProgressCheckConfig) {
        if (cancelled || index >= PROTOCOLS.size) return
        progressConfig = config
        config.reporter.progressSlot = index
        val protocol = PROTOCOLS[index]
        val statusCallback = ProtocolStatusCallback(protocol, this, index, config)
        statusCallback(ProtocolCheckStatus.CHECKING, null, null)
        runCheck(protocol, null, statusCallback)
    }

    private fun runCheck(
        protocol: Protocol,
        preloadedConfig: String?,
        onComplete: (ProtocolCheckStatus, String?, DetailedStatus?) -> Unit
    ) {
        progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.LOAD_CONFIG, 0f)
        if (networkStateProvider != null && !networkStateProvider.isNetworkAvailable()) {
            onComplete(ProtocolCheckStatus.FAILED, "No network", null)
            return
        }
        if (preloadedConfig != null) {
            ProtocolCheckAction(protocol, this, onComplete, 0).invoke(preloadedConfig)
            return
        }
        val server = serverIp
        if (server == null) {
            onComplete(ProtocolCheckStatus.FAILED, "Test server is not configured", null)
            return
        }
        disposables.add(
            loadConfig(protocol, server)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    CallbackAdapter(ProtocolCheckAction(protocol, this, onComplete, 0), 1),
                    CallbackAdapter(ConfigLoadFailureHandler(this, protocol, server, onComplete), 2)
                )
        )
    }

    /**
     * The repository serves the config of the selected protocol, so the checked protocol is
     * selected while the request is built and the user's choice is put back right after.
     */
    private fun loadConfig(protocol: Protocol, server: String): Single<String> {
        val selected = settingPreferences.selectedProtocol
        settingPreferences.selectedProtocol = protocol.value
        try {
            return repository.getServerConfig(server)
        } finally {
            settingPreferences.selectedProtocol = selected
        }
    }

    /** Connects the test tunnel with the loaded config and runs the rest of the check through it. */
    fun checkWithConfig(
        protocol: Protocol,
        config: String,
        onComplete: (ProtocolCheckStatus, String?, DetailedStatus?) -> Unit
    ) {
        if (cancelled) return
        val helper = VpnConnectionHelper(context)
        connectionHelper = helper
        var finished = false
        // The tunnel is taken down before the final status is passed on; a status arriving after
        // the check ended or was cancelled is dropped.
        val onResult: (ProtocolCheckStatus, String?, DetailedStatus?) -> Unit = { status, message, details ->
            if (!cancelled && !finished) {
                if (status == ProtocolCheckStatus.OK || status == ProtocolCheckStatus.FAILED) {
                    finished = true
                    helper.cleanup()
                    if (connectionHelper === helper) connectionHelper = null
                }
                onComplete(status, message, details)
            }
        }
        var reported = false
        helper.connect(protocol, config) { connected, message ->
            if (!reported) {
                reported = true
                helper.completed = true
                if (cancelled) {
                    helper.cleanup()
                } else if (connected) {
                    progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.VPN_CONNECT, 1f)
                    stabilizeThenCheckIp(protocol, onResult)
                } else {
                    Log.e(TAG, "checkWithConfig: $protocol tunnel failed: $message")
                    progressConfig?.reporter?.currentPhase = null
                    onResult(ProtocolCheckStatus.FAILED, message ?: "Connection failed", null)
                }
            }
        }
    }

    /** Gives the new tunnel STABILIZE_STEPS * STABILIZE_STEP_MS to settle, then checks the IP. */
    private fun stabilizeThenCheckIp(protocol: Protocol, onResult: (ProtocolCheckStatus, String?, DetailedStatus?) -> Unit) {
        val reporter = progressConfig?.reporter
        if (reporter != null) {
            val token = Any()
            reporter.animationToken = token
            reporter.reportPhase(DiagnosticsProgressPhase.STABILIZE_TUNNEL, 0f)
            reporter.handler.postDelayed(
                StabilizeAnimationRunnable(reporter, token, Ref.IntRef(), STABILIZE_STEPS, STABILIZE_STEP_MS),
                STABILIZE_STEP_MS
            )
        }
        handler.postDelayed({
            if (!cancelled) {
                progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.IP_CHECK, 0f)
                ipChecker.fetchPublicIp(IpCheckAfterConnectCallback(this, protocol, serverIp, onResult))
            }
        }, STABILIZE_STEPS * STABILIZE_STEP_MS + STABILIZE_STEP_MS)
    }

    fun cancel() {
        cancelled = true
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        progressConfig?.reporter?.animationToken = null
        speedTestHelper.stop()
        connectionHelper?.cleanup()
        connectionHelper = null
    }

    companion object {
        private const val TAG = "VpnDiagnostics"
        private const val STABILIZE_STEPS = 10
        private const val STABILIZE_STEP_MS = 200L
        /** Backend path the speed test pings. */
        const val PING_PATH = "backend/empty.php"

        /** Order of a startAll run; a protocol's index is its progress slot. */
        @JvmField val PROTOCOLS = listOf(Protocol.OPENVPN, Protocol.SS, Protocol.WG)
    }
}

/**
 * After the first IP check: fetches the test server for the speed test. The IP and its match only
 * go to the log; the final IP check decides the outcome.
 */
internal fun finishIpCheck(
    checker: VpnProtocolChecker,
    protocol: Protocol,
    ip: String?,
    matches: Boolean,
    message: String,
    expectedIp: String?,
    onResult: (VpnProtocolChecker.ProtocolCheckStatus, String?, VpnProtocolChecker.DetailedStatus?) -> Unit
) {
    if (checker.cancelled) return
    Log.d("VpnDiagnostics", "finishIpCheck: $protocol ip=$ip expected=$expectedIp matches=$matches: $message")
    SpeedTestServerFetcher().fetchServers(
        checker.testServerUrl,
        RunSpeedTestAfterIpCheckCallback(checker, protocol, ip, matches, message, expectedIp, onResult)
    )
}

/**
 * Runs the speed test on servers[index]: the ping first (PingTestCallback goes on with download
 * and upload, or to the next server when the ping fails). Past the last server the check finishes
 * without speeds.
 */
internal fun trySpeedTestWithServer(
    checker: VpnProtocolChecker,
    servers: List<SpeedTestServerFetcher.SpeedTestServer>,
    index: Int,
    helper: SpeedTestHelper,
    protocol: Protocol,
    ip: String?,
    matches: Boolean,
    message: String,
    expectedIp: String?,
    onResult: (VpnProtocolChecker.ProtocolCheckStatus, String, VpnProtocolChecker.DetailedStatus?) -> Unit
) {
    if (checker.cancelled) return
    if (index >= servers.size) {
        finishWithResult(checker, protocol, ip, matches, message, expectedIp,
            pingMs = null, jitterMs = null, downloadMbps = null, uploadMbps = null,
            onResult = onResult, downloadError = "No speed test server answered", uploadError = null)
        return
    }
    checker.speedTestHelper = helper
    val serverUrl = servers[index].url
    val callback = PingTestCallback(
        Ref.ObjectRef<Int?>(), Ref.ObjectRef<Int?>(), Ref.BooleanRef(), checker, Ref.BooleanRef(), protocol,
        helper, serverUrl, Ref.ObjectRef<Double?>(), Ref.BooleanRef(), Ref.ObjectRef<Double?>(), ip, matches,
        message, expectedIp, onResult, index, servers
    )
    helper.testPing(serverUrl, VpnProtocolChecker.PING_PATH, Logger(), callback)
}

/** After the speed test: checks the IP once more; IpRetryCheckCallback builds the final result. */
internal fun finishWithResult(
    checker: VpnProtocolChecker,
    protocol: Protocol,
    ip: String?,
    matches: Boolean,
    message: String,
    expectedIp: String?,
    pingMs: Int?,
    jitterMs: Int?,
    downloadMbps: Double?,
    uploadMbps: Double?,
    onResult: (VpnProtocolChecker.ProtocolCheckStatus, String, VpnProtocolChecker.DetailedStatus?) -> Unit,
    downloadError: String?,
    uploadError: String?
) {
    if (checker.cancelled) return
    Log.d("VpnDiagnostics", "finishWithResult: $protocol ping=$pingMs jitter=$jitterMs down=$downloadMbps up=$uploadMbps ($message)")
    checker.ipChecker.fetchPublicIp(
        IpRetryCheckCallback(checker, expectedIp, protocol, pingMs, jitterMs, downloadMbps, uploadMbps,
            downloadError, uploadError, onResult)
    )
}
