/*
 * Checks how a protocol check ends. The app is started by DiagnosticsRun with the backend's JSON
 * edited first, a RecordingView is attached to the presenter, and the test waits for the first OK
 * or FAILED status. The last test instead builds a VpnProtocolChecker by hand, with a Repository
 * proxy that throws on any call and ad settings naming a second local server. It then calls
 * finishWithResult twice with different expected addresses.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.google.gson.Gson
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.pojo.AdSettings
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.speedtest.standin.LocalTestServer
import com.valtavo.lib.util.Protocol
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules a protocol check ends by: no config, no tunnel, the IP seen through the tunnel. */
@RunWith(RobolectricTestRunner::class)
class VpnProtocolCheckerTest {
    private val run = DiagnosticsRun()
    /**
     * Only the last test starts this server; tearDown stops it when set.
     */
    private var ipServer: LocalTestServer? = null

    @After
    fun tearDown() {
        run.stop()
        ipServer?.stop()
    }

    /** Starts the app with the backend's data as edited, opens diagnostics and checks the protocol. */
    private fun check(protocol: Protocol, edit: (com.google.gson.JsonObject) -> Unit): RecordingView {
        run.prepare()
        // The edit comes after prepare and before start, so the started app reads the edited data.
        run.editData(edit)
        run.start()
        val screen = run.openDiagnostics()
        val view = RecordingView(screen)
        (screen.presenter as VpnDiagnosticsPresenterImpl).attachView(view)
        screen.presenter.onCheckProtocolClicked(protocol)
        // The first OK or FAILED ends the wait; earlier statuses do not.
        DiagnosticsRun.settleUntil({ view.finalStatus() != null }, 30_000)
        return view
    }

    @Test
    fun configTheBackendCannotGiveFailsTheCheckBeforeAnyTunnel() {
        val view = check(Protocol.SS) { root -> root.getAsJsonObject("ss_servers").remove("127.0.0.1") }

        val result = view.finalStatus()!!
        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.FAILED, result.status)
        assertTrue(result.message, result.message!!.contains("404"))
        assertNull(result.details)
        // Only the load phase came and the IP page was never asked: the check stopped before any
        // tunnel.
        assertEquals(listOf(DiagnosticsProgressPhase.LOAD_CONFIG), view.phases())
        assertEquals(0, run.testServer.getHits("/ip"))
    }

    @Test
    fun tunnelThatCannotComeUpFailsTheCheckWithItsReason() {
        val view = check(Protocol.WG) { root ->
            root.getAsJsonObject("wg_servers").getAsJsonObject("127.0.0.1").addProperty("config", "")
        }

        val result = view.finalStatus()!!
        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.FAILED, result.status)
        // An empty config string fails the tunnel with this exact message.
        assertEquals("Config is missing", result.message)
        assertEquals(DiagnosticsProgressPhase.VPN_CONNECT, view.phases().last())
        assertEquals(0, run.testServer.getHits("/ip"))
    }

    @Test
    fun lastIpCheckPassesOnlyWhenTheTunnelShowsTheServersAddress() {
        val app = RuntimeEnvironment.getApplication()
        val server = LocalTestServer.start().also { ipServer = it }
        val urls = IpCheckerHelper.ipServiceUrls as MutableList<String>
        // The list is shared, so every slot now points at the second server's IP page for the
        // checker too.
        for (i in urls.indices) urls[i] = server.baseUrl + "ip"
        // Any call on this repository throws with the method's name, so the last check has to end
        // without one.
        val repository = Proxy.newProxyInstance(Repository::class.java.classLoader, arrayOf(Repository::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        } as Repository
        // Only testServer is set, to the second server's host and port.
        val settings = Gson().fromJson("{\"testServer\":\"${server.hostAndPort}\"}", AdSettings::class.java)
        val checker = VpnProtocolChecker(app, repository, settings, SettingPreferences(app, Gson()), null)

        var message = ""
        fun lastCheck(expectedIp: String): Pair<VpnProtocolChecker.ProtocolCheckStatus, VpnProtocolChecker.DetailedStatus?> {
            var result: Pair<VpnProtocolChecker.ProtocolCheckStatus, VpnProtocolChecker.DetailedStatus?>? = null
            // The measures passed in (20 ms ping, 3 ms jitter, 12.0 and 6.0 Mbps) come back in the
            // details and the message. onResult stores both for the wait below.
            finishWithResult(checker, Protocol.OPENVPN, "127.0.0.1", true, "", expectedIp,
                pingMs = 20, jitterMs = 3, downloadMbps = 12.0, uploadMbps = 6.0,
                onResult = { status, text, details -> message = text; result = status to details },
                downloadError = null, uploadError = null)
            DiagnosticsRun.settleUntil({ result != null }, 20_000)
            return result!!
        }

        // The expected address is the checker's own serverIp, which the IP page reports, so the IP
        // check passes.
        val same = lastCheck(checker.serverIp!!)
        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.OK, same.first)
        assertEquals(VpnProtocolChecker.DetailedStatus("OK", "OK", 20, 3, 12.0, 6.0, null, null), same.second)
        // Speeds are written with two decimals: 12.0 becomes 12.00Mbps.
        assertEquals("IP check OK (retry) | Ping: 20ms, Download: 12.00Mbps, Upload: 6.00Mbps", message)
        // The test server named by its host name: the address seen is not that name.
        val other = lastCheck("localhost")
        assertEquals(VpnProtocolChecker.ProtocolCheckStatus.FAILED, other.first)
        assertEquals("FAILED", other.second!!.ip)
        // With an empty map, the passing result rates 5 and the one with a failed IP rates lower.
        assertEquals(5f, ProtocolRatingCalculator.calculateRating(Protocol.OPENVPN, same.second!!, emptyMap()))
        assertTrue(ProtocolRatingCalculator.calculateRating(Protocol.OPENVPN, other.second!!, emptyMap()) < 5f)
    }
}
