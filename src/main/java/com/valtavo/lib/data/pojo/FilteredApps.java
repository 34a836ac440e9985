/*
 * Package names kept out of the VPN tunnel, stored as JSON by SettingPreferences.
 */
package com.valtavo.lib.data.pojo;

import java.util.HashSet;

public class FilteredApps {
    private HashSet<String> apps;

    public HashSet<String> getApps() {
        return apps;
    }

    public void setApps(HashSet<String> apps) {
        this.apps = apps;
    }
}
