// Stand-in for shadowsocks-android's core (not served by any registry): a server profile, and
// findAllUrls, which reads every ss:// URL (SIP002 or legacy base64 form) out of a text.
package com.github.shadowsocks.database

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

class Profile(
    var id: Long = 0,
    var name: String? = "",
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-cfb",
    /** Only the apps listed in [individual] go through (or, with [bypass], around) the proxy. */
    var proxyApps: Boolean = false,
    var bypass: Boolean = false,
    /** Package names, one per line. */
    var individual: String = "",
    var plugin: String? = null,
) {
    companion object {
        private const val TAG = "Profile"
        private val pattern =
            """(?i)ss://[-a-zA-Z0-9+&@#/%?=.~*'()|!:,;_\[\]]*[-a-zA-Z0-9+&@#/%=.~*'()|\[\]]""".toRegex()
        private val userInfoPattern = "^(.+?):(.*)$".toRegex()
        private val legacyPattern = "^(.+?):(.*)@(.+?):(\\d+?)$".toRegex()

        fun findAllUrls(data: CharSequence?, feature: Profile? = null): Sequence<Profile> =
            pattern.findAll(data ?: "").map {
                val uri = Uri.parse(it.value)
                try {
                    if (uri.userInfo == null) {
                        val match = legacyPattern.matchEntire(String(Base64.decode(uri.host, Base64.NO_PADDING)))
                        if (match != null) {
                            val profile = Profile()
                            feature?.copyFeatureSettingsTo(profile)
                            profile.method = match.groupValues[1].lowercase(Locale.ENGLISH)
                            profile.password = match.groupValues[2]
                            profile.host = match.groupValues[3]
                            profile.remotePort = match.groupValues[4].toInt()
                            profile.plugin = uri.getQueryParameter("plugin")
                            profile.name = uri.fragment
                            profile
                        } else {
                            Log.e(TAG, "Unrecognized URI: ${it.value}")
                            null
                        }
                    } else {
                        val match = userInfoPattern.matchEntire(String(Base64.decode(uri.userInfo,
                            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)))
                        if (match != null) {
                            val profile = Profile()
                            feature?.copyFeatureSettingsTo(profile)
                            profile.method = match.groupValues[1]
                            profile.password = match.groupValues[2]
                            try {
                                val javaURI = URI(it.value)
                                profile.host = javaURI.host ?: ""
                                if (profile.host.firstOrNull() == '[' && profile.host.lastOrNull() == ']') {
                                    profile.host = profile.host.substring(1, profile.host.length - 1)
                                }
                                profile.remotePort = javaURI.port
                                profile.plugin = uri.getQueryParameter("plugin")
                                profile.name = uri.fragment ?: ""
                                profile
                            } catch (e: URISyntaxException) {
                                Log.e(TAG, "Invalid URI: ${it.value}")
                                null
                            }
                        } else {
                            Log.e(TAG, "Unknown user info: ${it.value}")
                            null
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Invalid base64 detected: ${it.value}")
                    null
                }
            }.filterNotNull()
    }

    /**
     * Copies only the app-list settings, while the library's version also carries the route, IPv6,
     * metered and UDP DNS settings.
     */
    fun copyFeatureSettingsTo(profile: Profile) {
        profile.proxyApps = proxyApps
        profile.bypass = bypass
        profile.individual = individual
    }

    fun copy(): Profile = Profile(id, name, host, remotePort, password, method, proxyApps, bypass, individual, plugin)

    /**
     * Gives a short form without password or plugin, unlike the library, whose toString is the
     * full share URI.
     */
    override fun toString() = "ss://$method@$host:$remotePort#$name"
}
