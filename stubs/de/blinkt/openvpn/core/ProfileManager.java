// Stand-in for ics-openvpn (not served by any registry): profiles handed to the API, kept in memory.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;

public class ProfileManager {
    private static final HashMap<String, VpnProfile> profiles = new HashMap<>();
    private static VpnProfile mLastConnectedVpn;

    public static synchronized void setTemporaryProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public static synchronized VpnProfile get(String profileUUID) {
        return profileUUID == null ? null : profiles.get(profileUUID);
    }

    public static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static synchronized VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }
}
