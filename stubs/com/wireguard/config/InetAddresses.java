// Stand-in for the WireGuard tunnel library (not served by any registry): numeric IP address parsing
// that never resolves names.
package com.wireguard.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

final class InetAddresses {
    private static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+$");
    private static final Pattern HOSTNAME = Pattern.compile(
            "^(?=.{1,255}$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?)*\\.?$");

    private InetAddresses() {
    }

    static boolean isHostname(final String str) {
        return HOSTNAME.matcher(str).matches();
    }

    /** A literal IPv4 or IPv6 address (IPv6 optionally in brackets). */
    static InetAddress parse(final String address) throws ParseException {
        if (address.isEmpty()) throw new ParseException(InetAddress.class, address, "Empty address");
        String a = address;
        if (a.startsWith("[") && a.endsWith("]")) a = a.substring(1, a.length() - 1);
        final boolean v6 = a.indexOf(':') >= 0;
        if (v6 ? !IPV6_CHARS.matcher(a).matches() : !IPV4.matcher(a).matches())
            throw new ParseException(InetAddress.class, address, "Not an IP address");
        try {
            // Only literals reach this point, so no name lookup happens.
            return InetAddress.getByName(a);
        } catch (final UnknownHostException | IllegalArgumentException e) {
            throw new ParseException(InetAddress.class, address, e);
        }
    }
}
