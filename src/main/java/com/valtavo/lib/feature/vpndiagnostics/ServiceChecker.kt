package com.valtavo.lib.feature.vpndiagnostics

import android.content.Context
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks whether popular services (and a site the user types) answer from this network: one HTTP
 * GET to the service's address (https:// unless the address names its own scheme), following
 * redirects. Any HTTP answer below 500 other than 451 counts as reachable; 451, 5xx and transport
 * errors do not. A transport error is told apart as DNS, TIMEOUT, REFUSED or SSL where it can be.
 */
class ServiceChecker(private val context: Context? = null) {

    /**
     * A service to check. level groups the list on screen: 1 is shown first, 2 to 4 when the user
     * asks for more.
     */
    data class Service(
        val level: Int,
        val name: String,
        val url: String,
        val icon: String
    )

    data class ServiceCheckResult(
        val service: Service,
        val ok: Boolean,
        val statusCode: Int?,
        val errorKind: String?
    )

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    fun getAllServices(): List<Service> = popularServices

    /**
     * Checks every service at once; onResult runs in the caller's coroutine context as each answer
     * arrives, so a caller on the main dispatcher gets its results on the main thread.
     */
    suspend fun checkMultipleServices(services: List<Service>, onResult: (Service, ServiceCheckResult) -> Unit) {
        coroutineScope {
            for (service in services) {
                launch {
                    val result = checkService(service)
                    onResult(service, result)
                }
            }
        }
    }

    suspend fun checkService(service: Service): ServiceCheckResult = withContext(Dispatchers.IO) {
        val address = service.url.trim()
        val url = if (address.contains("://")) address else "https://$address"
        try {
            val request = Request.Builder().url(url).get().header("User-Agent", USER_AGENT).build()
            httpClient.newCall(request).execute().use { response ->
                val code = response.code
                ServiceCheckResult(service, code < 500 && code != 451, code, null)
            }
        } catch (e: UnknownHostException) {
            ServiceCheckResult(service, false, null, "DNS")
        } catch (e: SocketTimeoutException) {
            ServiceCheckResult(service, false, null, "TIMEOUT")
        } catch (e: ConnectException) {
            ServiceCheckResult(service, false, null, "REFUSED")
        } catch (e: NoRouteToHostException) {
            ServiceCheckResult(service, false, null, "REFUSED")
        } catch (e: SSLException) {
            ServiceCheckResult(service, false, null, "SSL")
        } catch (e: InterruptedIOException) {
            ServiceCheckResult(service, false, null, "TIMEOUT")
        } catch (e: Exception) {
            ServiceCheckResult(service, false, null, e.javaClass.simpleName)
        }
    }

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        val popularServices = listOf(
            Service(1, "Google", "www.google.com", "🔍"),
            Service(1, "YouTube", "www.youtube.com", "▶️"),
            Service(2, "Facebook", "www.facebook.com", "📘"),
            Service(2, "Instagram", "www.instagram.com", "📷"),
            Service(2, "Twitter", "twitter.com", "🐦"),
            Service(3, "Netflix", "www.netflix.com", "🎬"),
            Service(3, "Spotify", "open.spotify.com", "🎵"),
            Service(4, "Amazon", "www.amazon.com", "🛒")
        )
    }
}
