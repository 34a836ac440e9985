package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper
import java.io.IOException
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
                    // Only the latest exception message is kept, and it is still passed along even
                    // when a later service succeeds.
                    error = e.message
                }
            }
            val foundIp = ip
            val lastError = error
            mainHandler.post { callback.onIpResult(foundIp, lastError) }
        }.start()
    }

    fun fetchIpFromUrl(urlStr: String): String? {
        val request = Request.Builder().url(urlStr).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $urlStr")
            val body = response.body?.string()?.trim().orEmpty()
            if (body.isEmpty()) return null
            body.take(120)
            return extractIp(body)
        }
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
