// Stand-in for ics-openvpn (not served by any registry): reads an OpenVPN config (options one per
// line, quoted arguments, inline <tag>...</tag> blocks, # and ; comments) and turns it into a
// VpnProfile. Only what the stand-in engine needs is interpreted: remote/port/proto and dev.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Parses an OpenVPN config into option lines and inline blocks, then builds a profile from them;
 * unlike ics-openvpn's ConfigParser, which maps many options (certificates, keys, authentication,
 * ciphers, routes and more) onto VpnProfile fields, this stub uses only dev, dev-type, port, proto
 * and remote, and every other option is stored but never applied to the profile.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    private final HashMap<String, Vector<Vector<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue;
            Vector<String> args = parseLine(trimmed);
            if (args.isEmpty()) continue;
            String first = args.get(0);
            if (first.startsWith("<") && first.endsWith(">") && !first.startsWith("</")) {
                String tag = first.substring(1, first.length() - 1);
                StringBuilder content = new StringBuilder();
                String inner;
                while (true) {
                    inner = br.readLine();
                    if (inner == null) throw new ConfigParseError(String.format("No endtag </%s> for starttag <%s> found", tag, tag));
                    if (inner.trim().equals("</" + tag + ">")) break;
                    content.append(inner).append('\n');
                }
                args = new Vector<>();
                args.add(tag);
                args.add(content.toString());
            }
            String name = args.get(0).toLowerCase(Locale.ENGLISH);
            Vector<Vector<String>> all = options.get(name);
            if (all == null) options.put(name, all = new Vector<>());
            all.add(args);
        }
    }

    /** Splits one option line into words; double quotes group words, a backslash escapes one character. */
    private static Vector<String> parseLine(String line) throws ConfigParseError {
        Vector<String> parameters = new Vector<>();
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        boolean hasWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                current.append(line.charAt(++i));
                hasWord = true;
            } else if (c == '"') {
                inQuote = !inQuote;
                hasWord = true;
            } else if (!inQuote && Character.isWhitespace(c)) {
                if (hasWord) parameters.add(current.toString());
                current.setLength(0);
                hasWord = false;
            } else if (!inQuote && !hasWord && (c == '#' || c == ';')) {
                break;
            } else {
                current.append(c);
                hasWord = true;
            }
        }
        if (inQuote) throw new ConfigParseError("Unterminated quote in line: " + line);
        if (hasWord) parameters.add(current.toString());
        return parameters;
    }

    private Vector<String> getOption(String option) {
        Vector<Vector<String>> all = options.get(option);
        return all == null ? null : all.lastElement();
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile np = new VpnProfile("converted Profile");

        Vector<String> dev = getOption("dev");
        Vector<String> devType = getOption("dev-type");
        String type = devType != null && devType.size() > 1 ? devType.get(1)
                : dev != null && dev.size() > 1 ? dev.get(1) : "tun";
        if (!type.startsWith("tun")) throw new ConfigParseError("Sorry. Only tun mode is supported. See the FAQ for more detail");

        String defaultPort = "1194";
        Vector<String> port = getOption("port");
        if (port != null && port.size() > 1) defaultPort = port.get(1);
        boolean defaultUdp = true;
        Vector<String> proto = getOption("proto");
        if (proto != null && proto.size() > 1) defaultUdp = isUdpProto(proto.get(1));

        Vector<Vector<String>> remotes = options.get("remote");
        if (remotes == null || remotes.isEmpty()) throw new ConfigParseError("No remote server given");
        Connection[] connections = new Connection[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            Vector<String> remote = remotes.get(i);
            if (remote.size() < 2) throw new ConfigParseError("remote needs a host");
            Connection conn = new Connection();
            conn.mServerName = remote.get(1);
            conn.mServerPort = remote.size() > 2 ? remote.get(2) : defaultPort;
            conn.mUseUdp = remote.size() > 3 ? isUdpProto(remote.get(3)) : defaultUdp;
            try {
                int p = Integer.parseInt(conn.mServerPort);
                if (p < 1 || p > 65535) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw new ConfigParseError("Invalid port: " + conn.mServerPort);
            }
            connections[i] = conn;
        }
        np.mConnections = connections;
        return np;
    }

    private static boolean isUdpProto(String proto) throws ConfigParseError {
        String p = proto.toLowerCase(Locale.ENGLISH);
        if (p.startsWith("udp")) return true;
        if (p.startsWith("tcp")) return false;
        throw new ConfigParseError("Unsupported option to --proto " + proto);
    }
}
