package com.valtavo.lib.util;

/**
 * The three VPN back ends: value is the number stored as the selected protocol, key the name that
 * SettingPreferences.getProtocolName gives and preference keys carry.
 */
public enum Protocol {
    OPENVPN(0, "openvpn"), SS(1, "ss"), WG(2, "wg");

    public final int value;
    public final String key;

    Protocol(int value, String key) {
        this.value = value;
        this.key = key;
    }

    /** Any value other than 1 or 2 maps to OpenVPN, as getProtocolName does. */
    public static Protocol fromId(int value) {
        return value == 1 ? SS : value == 2 ? WG : OPENVPN;
    }
}
