// Stand-in for ics-openvpn (not served by any registry): a VPN profile as read from an OpenVPN config
// by ConfigParser (name, remotes, apps kept out of the tunnel).
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.util.HashSet;
import java.util.UUID;

public class VpnProfile {
    public String mName;
    public Connection[] mConnections = new Connection[0];
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }
}
