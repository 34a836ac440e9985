/*
 * Wraps the private preference_setting SharedPreferences that hold the VPN settings: the chosen
 * server and protocol, ad settings, a session key, reported items and the per-app filter. Objects
 * are stored as JSON strings written with Gson.toJson and read back through gson.fromJson. Most writes
 * use apply, which returns at once and writes in the background; a few use commit, which writes
 * before returning. Protocol numbers 0, 1 and 2 map to openvpn, ss and wg, and the default for an
 * unset choice depends on the app's package name.
 */
package com.valtavo.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.FilteredApps;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.util.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SettingPreferences {

    public final SharedPreferences prefs;
    public final Gson gson;

    public final Context context;

    public SettingPreferences(Context context, Gson gson) {
        this.prefs = context.getSharedPreferences("preference_setting", Context.MODE_PRIVATE);
        this.gson = gson;
        this.context = context;
    }

    public final void clearWgSessionEnd() {
        prefs.edit().remove("key_wg_session_end_ms").apply();
    }

    @Nullable
    public final Server getServer() {
        // An empty string means no server has been saved, and any parse exception also yields
        // null. getConnectServer and getAdSettings have no such catch.
        String json = prefs.getString("key_server", "");
        try {
            if (json.isEmpty()) return null;
            return gson.fromJson(json, Server.class);
        } catch (Exception e) {
            return null;
        }
    }

    public final void savePingTime(long time, String protocol) {
        // The protocol string is appended to the key, so each protocol keeps its own time; for
        // example, protocol wg gives the key key_ping_timewg.
        prefs.edit().putLong("key_ping_time".concat(protocol), time).apply();
    }

    @Nullable
    public final Server getConnectServer() {
        String json = prefs.getString("key_connect_server", "");
        if (json.isEmpty()) return null;
        return gson.fromJson(json, Server.class);
    }

    /**
     * Stores the server as JSON and copies the current selected protocol into
     * protocol_for_default, so getDefaultProtocol then returns the protocol in effect when the
     * server was saved. Gson.toJson(null) gives the string null, not an empty string.
     */
    public final void saveServer(Server server) {
        getDefaultProtocol();
        getSelectedProtocol();
        String json = gson.toJson(server);
        prefs.edit().putString("key_server", json).apply();
        prefs.edit().putInt("protocol_for_default",getSelectedProtocol()).apply();
        getDefaultProtocol();
        if (server != null) {
            server.getIp();
        }
    }

    /* Default protocol */
    public final int getDefaultProtocol() {
        return prefs.getInt("protocol_for_default", 0);
    }

    /* User selected protocol; these builds default to 1 (Shadowsocks), others to 0 (OpenVPN) */
    public final int getSelectedProtocol() {

        // For example, in one of the two listed packages with nothing stored this returns 1, and
        // in any other package 0; a stored value always takes precedence.
        int initialProtocol = isShadowsocksDefaultBuild() ? 1 : 0;
        return prefs.getInt("key_selected_protocol", initialProtocol);
    }

    public final boolean isOpenVpnSelected() {
        // Uses the same default as getSelectedProtocol, so in the listed packages this is false
        // until 0 is stored.
        int initialProtocol = isShadowsocksDefaultBuild() ? 1 : 0;

        return prefs.getInt("key_selected_protocol", initialProtocol) == 0;
    }

    public final boolean isShadowsocksDefaultBuild() {
        // Any exception while reading the package name counts as not being one of the listed
        // packages.
        try {
            String pkg = context.getPackageName();
            return pkg.equals("vpn.russia_tap2free") || pkg.equals("vpn.usa_tap2free");
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Writes only when the value changes. commit makes the new protocol reach disk before the
     * method returns.
     */
    public final void setSelectedProtocol(int protocol) {
        int prevSelected = getSelectedProtocol();
        if (prevSelected==protocol) {
            getDefaultProtocol();
            return;
        }
        getDefaultProtocol();
        Log.getStackTraceString(new Throwable());
        prefs.edit().putInt("key_selected_protocol", protocol).commit();
    }

    /* Diagnostics auto mode: the best checked protocol is selected (key shared with the diagnostics screen) */
    public final boolean getAutoModeEnabled() {
        return prefs.getBoolean("key_diagnostics_auto_mode", false);
    }

    public final void setAutoModeEnabled(boolean enabled) {
        prefs.edit().putBoolean("key_diagnostics_auto_mode", enabled).apply();
    }

    /* Protocol name (non-obfuscated string) */
    public final String getProtocolName() {
        // Any value other than 1 or 2, including unexpected ones, maps to openvpn.
        switch (getSelectedProtocol()) {
            case 2:
                return "wg";
            case 1:
                return "ss";
            case 0:
            default:
                return "openvpn";
        }
    }

    /* Protocol prefix (non-obfuscated string) */
    public final String getProtocolPrefix() {
        // OpenVPN gets an empty prefix, so a prefixed key for it equals the bare key.
        switch (getSelectedProtocol()) {
            case 2:
                return "wg_";
            case 1:
                return "ss_";
            case 0:
            default:
                return "";
        }
    }

    @Nullable
    public final String getSessionKey() {
        // Returns an empty string, never null, once key_s_time is more than 8.622E07 ms in the
        // past. With no stored time the age is the whole current epoch time, so a missing time
        // also gives an empty string.
        long time = prefs.getLong("key_s_time", 0);
        long now = System.currentTimeMillis();
        long diff = now - time;
        if(diff > 8.622E07) return "";

        return prefs.getString("key_s", "");
    }

    @Nullable
    public final AdSettings getAdSettings() {
        String json = prefs.getString("key_ad_setting", "");
        if (json.isEmpty()) return null;

        return gson.fromJson(json, AdSettings.class);
    }

    public final void saveAdSettings(AdSettings adSettings) {
        // key_first_start is written only on the first save and is then stamped into every
        // AdSettings saved, so the start time stays the time of that first save.
        if (prefs.getLong("key_first_start", 0) == 0) {
            prefs.edit().putLong("key_first_start", new Date().getTime()).apply();
        }
        adSettings.setStartTime(prefs.getLong("key_first_start", 0));
        prefs.edit().putString("key_ad_setting", gson.toJson(adSettings)).commit();
        CallbackDispatcher.saveLong(prefs, "key_last_update", System.currentTimeMillis());
    }

    public final void saveAction(String action) {
        prefs.edit().putString("key_action", action).apply();
    }

    public final void saveCode(String code) {
        prefs.edit().putString("key_code", code).apply();
    }

    public final void saveForceKey(String key) {
        prefs.edit().putLong("key_v_time", System.currentTimeMillis()).apply();
        prefs.edit().putString("key_force_key", key).apply();
    }

    public final long getLeftTime() {
        return prefs.getLong("key_left_time", 0);
    }

    public final void addReportedItem(String item) {
        // Every add stamps key_report_set_time with the current time; getReportSet passes that
        // time to DateUtils.isDayPassed to decide whether to start over with an empty set.
        Set<String> reports = getReportSet();
        reports.add(item);
        prefs.edit().putLong("key_report_set_time", System.currentTimeMillis()).apply();
        prefs.edit().putStringSet("key_report_set", reports).apply();
    }

    public final Set<String> getReportSet() {
        Set<String> reportSet = prefs.getStringSet("key_report_set", null);
        long lastTime = prefs.getLong("key_report_set_time", 0);
        // When DateUtils.isDayPassed accepts the stored time, the stored set is replaced by an empty one. A
        // missing set also becomes empty, so callers never get null.
        if (DateUtils.isDayPassed(lastTime)) {
            reportSet = new HashSet<>();
        }
        if (reportSet == null) {
            reportSet = new HashSet<>();
        }
        return reportSet;
    }

    public final boolean isPushAlways() {
        // Reads the same file with MODE_MULTI_PROCESS, which reloads it if another process changed
        // it; false when unset.
        return context.getSharedPreferences("preference_setting", Context.MODE_MULTI_PROCESS).getBoolean("key_push_always", false);
    }

    public final int getServersCount() {
        return prefs.getInt("key_servers_count", 0);
    }

    public final FilteredApps getFilteredApps() {
        // Missing JSON gives a new FilteredApps, and a null app set is replaced by an empty one.
        // Unless key_package_off is stored as false, key_this_package (an empty string when unset)
        // is added to the returned set only; nothing is saved.
        String json = prefs.getString("key_vpn_filter", "");
        FilteredApps filteredApps;
        if (json.isEmpty())
            filteredApps = new FilteredApps();
        else {
            filteredApps = gson.fromJson(json, FilteredApps.class);
        }
        if (filteredApps.getApps() == null) filteredApps.setApps(new HashSet<>());
        if (prefs.getBoolean("key_package_off", true)) {
            filteredApps.getApps().add(prefs.getString("key_this_package", ""));
        }
        return filteredApps;
    }

    /**
     * commit puts the flag on disk before returning, where other processes reading with
     * MODE_MULTI_PROCESS can see it.
     */
    public final void setSkipAppOpen(boolean skip) {
        context.getSharedPreferences("preference_setting", Context.MODE_MULTI_PROCESS)
                .edit()
                .putBoolean("key_skip_app_open", skip)
                .commit();
    }
}
