/*
 * The app's second preference file (next to SettingPreferences' "preference_setting"): API base
 * url state, the subscription status, the server-list load times (key_last_load_time<protocol>,
 * written by the repository), and a few plain user options. Unset values read as "" or 0, except
 * the last url, which falls back to the default API url.
 */
package com.valtavo.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Preferences {

    public final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public final String getLastUrl() {
        return sharedPreferences.getString("key_last_url", "https://api.vpn-service.example/api/");
    }

    /** The url entered by hand (RepositoryImpl.setManualUrl), or "". */
    public final String getCustomUrl() {
        return sharedPreferences.getString("key_reserve_url_manual", "");
    }

    /** 1 while an activated code or a subscription makes the user pro, 0 otherwise. */
    public final int getSubscriptionStatus() {
        return sharedPreferences.getInt("key_subscription_status_new", 0);
    }

    public final int getMode() {
        return sharedPreferences.getInt("key_mode", 0);
    }

    public final int getServerSource() {
        return sharedPreferences.getInt("key_server_source", 0);
    }

    /** Ips of the servers marked as favourites. */
    public final List<String> getFavorites() {
        return new ArrayList<>(sharedPreferences.getStringSet("key_favorites", Collections.emptySet()));
    }

    public final String getNearbyKey() {
        return sharedPreferences.getString("key_nearby_key", "");
    }

    public final String getNearbyOptions() {
        return sharedPreferences.getString("key_nearby_options", "");
    }
}
