/*
 * Telemetry settings of a speed test run. Telemetry is off unless a level and a server are set;
 * nothing in the app turns it on, so a run sends no report anywhere.
 */
package com.valtavo.lib.speedtest.core.config;

public class TelemetryConfig {
    public static final String LEVEL_DISABLED = "disabled";
    public static final String LEVEL_BASIC = "basic";
    public static final String LEVEL_FULL = "full";

    public String telemetryLevel = LEVEL_DISABLED;
    public String server = null;
    public String path = null;
    public String shareURL = null;

    public TelemetryConfig() {
    }

    public boolean isEnabled() {
        return !LEVEL_DISABLED.equals(telemetryLevel) && server != null && path != null;
    }

    @Override
    public TelemetryConfig clone() {
        TelemetryConfig copy = new TelemetryConfig();
        copy.telemetryLevel = telemetryLevel;
        copy.server = server;
        copy.path = path;
        copy.shareURL = shareURL;
        return copy;
    }
}
