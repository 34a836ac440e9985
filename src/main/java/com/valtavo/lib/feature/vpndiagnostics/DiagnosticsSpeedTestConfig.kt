package com.valtavo.lib.feature.vpndiagnostics

object DiagnosticsSpeedTestConfig {

    fun normalizeUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null

        val trimmed = url.trim()
        // A URL that already has a scheme is kept as given and only gets a trailing slash.
        if (trimmed.contains("://")) {
            return if (trimmed.endsWith("/")) {
                trimmed
            } else {
                "$trimmed/"
            }
        }

        return "http://$trimmed/"
    }
}
