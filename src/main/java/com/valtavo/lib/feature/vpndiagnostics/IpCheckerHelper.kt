package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class IpCheckerHelper {

    /**
     * With a 10 s connect and read timeout per request, the worst case across all five services is
     * well over a minute.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    val mainHandler = Handler(Looper.getMainLooper())

    fun interface IpCheckCallback {
        fun onIpResult(ip: String?, error: String?)
    }

    /** Whether the last check() has finished, whatever its outcome. */
    @Volatile
    var wasCompleted = false

    /** Whether the public IP lookup of the last check() found no address. */
    @Volatile
    var ipCheckFailed = false

    /** The public IP seen and the addresses of the VPN's interfaces, as the last check() found them. */
    @Volatile
    var vpnIps: List<String> = emptyList()

    /** IPv4 addresses of the other (physical) interfaces, as the last check() found them. */
    @Volatile
    var physicalIps: List<String> = emptyList()

    /**
     * The public IP lookup of fetchPublicIp, together with the device's own IPv4 addresses: those
     * of tun, ppp, ipsec and wg interfaces count as the VPN's, the others (loopback aside) as
     * physical. The callback runs on the main thread once all is known.
     */
    fun check(callback: IpCheckCallback) {
        wasCompleted = false
        fetchPublicIp { ip, error ->
            val vpn = ArrayList<String>()
            val physical = ArrayList<String>()
            try {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().filter { it.isUp && !it.isLoopback }.forEach { nif ->
                    val isVpn = vpnInterfacePrefixes.any { nif.name.startsWith(it) }
                    nif.inetAddresses.toList().filterIsInstance<Inet4Address>().forEach { address ->
                        val host = address.hostAddress ?: return@forEach
                        if (isVpn) vpn += host else physical += host
                    }
                }
            } catch (e: Exception) {
                // No interface list: only the public IP is known.
            }
            if (ip != null && ip !in vpn) vpn.add(0, ip)
            vpnIps = vpn
            physicalIps = physical
            ipCheckFailed = ip == null
            wasCompleted = true
            callback.onIpResult(ip, error)
        }
    }

    fun fetchPublicIp(callback: IpCheckCallback) {
        // execute() blocks, so the lookups run on a separate thread and the result is delivered on
        // the main thread.
        Thread {
            var ip: String? = null
            var error: String? = null
            for (url in ipServiceUrls) {
                try {
                    ip = fetchIpFromUrl(url)
                    // Services are tried in order and the first IP found wins; a reply without an
                    // IP falls through to the next service.
                    if (ip != null) break
                } catch (e: Exception) {
                    // Only the latest exception message is kept; it is passed along only when no
                    // service gave an IP.
                    error = e.message
                }
            }
            val foundIp = ip
            val lastError = error
            mainHandler.post { callback.onIpResult(foundIp, if (foundIp != null) null else lastError) }
        }.start()
    }

    fun fetchIpFromUrl(urlStr: String): String? {
        val request = Request.Builder().url(urlStr).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $urlStr")
            val body = response.body?.string()?.trim().orEmpty()
            if (body.isEmpty()) return null
            return extractIp(body)
        }
    }

    /** True when the IP seen is the expected one; with no expected IP there is nothing to mismatch. */
    fun validateIpMatch(ip: String, expectedIp: String?): Boolean {
        val expected = expectedIp?.trim()
        if (expected.isNullOrEmpty()) return true
        return ip.trim() == expected
    }

    companion object {
        val ipServiceUrls = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip",
            "https://icanhazip.com",
            "https://checkip.amazonaws.com",
            "https://ipinfo.io/ip"
        )
        val ipFullPattern = "^(?:\\d{1,3}\\.){3}\\d{1,3}$".toRegex()
        val ipPattern = "(?:\\d{1,3}\\.){3}\\d{1,3}".toRegex()
        val vpnInterfacePrefixes = listOf("tun", "ppp", "ipsec", "wg")

        fun extractIp(body: String): String? {
            // The plain-text first line is preferred; otherwise the first dotted quad anywhere in
            // the body is used.
            val firstLine = body.lineSequence().firstOrNull()?.trim().orEmpty()
            if (firstLine.isNotEmpty() && firstLine.matches(ipFullPattern)) {
                return firstLine
            }
            val match = ipPattern.find(body)?.value
            return if (match != null && match.matches(ipFullPattern)) match else null
        }
    }
}
