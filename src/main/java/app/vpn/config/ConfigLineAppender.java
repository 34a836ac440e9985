/*
 * Appends one WireGuard config fragment for a value to a shared StringBuilder, in the format
 * chosen by kind. Some kinds write capitalised "Key = value" lines, some write lowercase
 * "key=value" lines, and kinds 0 and 4 append an " @" suffix to the current line.
 */
package app.vpn.config;

import com.wireguard.config.InetEndpoint;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

public final class ConfigLineAppender implements Consumer {
    public final int kind;
    /**
     * The caller owns this builder and reads it afterwards; each accept appends in place, with
     * nothing to guard concurrent use.
     */
    public final StringBuilder sb;

    public ConfigLineAppender(int kind, StringBuilder sb) {
        this.kind = kind;
        this.sb = sb;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                // No newline is added, so the fragment extends the current line: the value 51820
                // appends " @51820".
                this.sb.append(" @").append((Integer) obj);
                return;
            case 1:
                Integer num = (Integer) obj;
                this.sb.append("ListenPort = ").append(num).append('\n');
                return;
            case 2:
                Integer num2 = (Integer) obj;
                this.sb.append("MTU = ").append(num2).append('\n');
                return;
            case 3:
                Integer num3 = (Integer) obj;
                this.sb.append("listen_port=").append(num3).append('\n');
                return;
            case 4:
                InetEndpoint inetEndpoint = (InetEndpoint) obj;
                // The endpoint's text comes from its toString through StringBuilder.append.
                this.sb.append(" @").append(inetEndpoint);
                return;
            case 5:
                InetEndpoint inetEndpoint2 = (InetEndpoint) obj;
                this.sb.append("Endpoint = ").append(inetEndpoint2).append('\n');
                return;
            case 6:
                Integer num4 = (Integer) obj;
                this.sb.append("PersistentKeepalive = ").append(num4).append('\n');
                return;
            case 7:
                Key key = (Key) obj;
                // Quick and file forms take different key encodings, toBase64 here and toHex for
                // preshared_key.
                this.sb.append("PreSharedKey = ").append(key.toBase64()).append('\n');
                return;
            case 8:
                InetEndpoint inetEndpoint3 = (InetEndpoint) obj;
                this.sb.append("endpoint=").append(inetEndpoint3).append('\n');
                return;
            case 9:
                Integer num5 = (Integer) obj;
                this.sb.append("persistent_keepalive_interval=").append(num5).append('\n');
                return;
            default:
                Key key2 = (Key) obj;
                // Every kind outside 0 to 9 lands here, negative values included.
                this.sb.append("preshared_key=").append(key2.toHex()).append('\n');
                return;
        }
    }
}
