// Stand-in for ics-openvpn (not served by any registry): the tunnel service class. The stand-in
// engine (de.blinkt.openvpn.api.ExternalOpenVPNService) never opens a tunnel, so nothing starts it.
package de.blinkt.openvpn.core;

import android.net.VpnService;

public class OpenVPNService extends VpnService {
}
