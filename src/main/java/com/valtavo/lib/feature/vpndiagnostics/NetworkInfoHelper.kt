package com.valtavo.lib.feature.vpndiagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

/** What the speed test shows about the device's connection: its kind and, on Wi-Fi, the network's name. */
class NetworkInfoHelper(private val context: Context) {

    data class NetworkConnectionInfo(
        val connectionLabel: String,
        val hotspotSsidOrNull: String?
    )

    fun getNetworkConnectionInfo(): NetworkConnectionInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val label = when {
            caps == null -> "No connection"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
        val ssid = if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifiSsid() else null
        return NetworkConnectionInfo(label, ssid)
    }

    /** The Wi-Fi name without its quotes; null when the system does not reveal it. */
    private fun wifiSsid(): String? = try {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        @Suppress("DEPRECATION")
        val raw = wifi?.connectionInfo?.ssid
        raw?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
    } catch (e: SecurityException) {
        null
    }
}
