/*
 * A Function whose mapping is chosen by kind. Kind 0 turns an InetAddress into its host address
 * text, and kind 1 returns InetEndpoint.a(). The default builds a new "background" DynamicColor.
 * The other kinds either null-check the argument and return null, or throw a NullPointerException.
 */
package app.vpn.config;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;
import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

public final class DynamicColorMapper implements Function {
    /**
     * Set once at construction, so an instance applies the same mapping on every call.
     */
    public final int kind;

    public DynamicColorMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        // If obj has the wrong type for the chosen kind, the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                return ((InetAddress) obj).getHostAddress();
            case 1:
                return ((InetEndpoint) obj).a();
            case 2:
                ((DynamicScheme) obj).getClass();
                return null;
            case 3:
                // throw null raises a NullPointerException whatever the input is.
                throw null;
            case 4:
                ((DynamicScheme) obj).getClass();
                return null;
            case 5:
                throw null;
            case 6:
                ((DynamicScheme) obj).getClass();
                return null;
            case 7:
                throw null;
            case 8:
                ((DynamicScheme) obj).getClass();
                return null;
            case 9:
                throw null;
            case 10:
                ((DynamicScheme) obj).getClass();
                return null;
            case 11:
                throw null;
            case 12:
                ((DynamicScheme) obj).getClass();
                return null;
            case 13:
                throw null;
            case 14:
                ((DynamicScheme) obj).getClass();
                return null;
            case 15:
                throw null;
            case 16:
                throw null;
            case 17:
                ((DynamicScheme) obj).getClass();
                return null;
            case 18:
                throw null;
            case 19:
                throw null;
            case 20:
                ((DynamicScheme) obj).getClass();
                return null;
            case 21:
                throw null;
            case 22:
                ((DynamicScheme) obj).getClass();
                return null;
            case 23:
                throw null;
            case 24:
                ((DynamicScheme) obj).getClass();
                return null;
            case 25:
                ((DynamicScheme) obj).getClass();
                return null;
            case 26:
                throw null;
            case 27:
                ((DynamicScheme) obj).getClass();
                return null;
            case 28:
                throw null;
            default:
                // Builds the "background" color from the palette (22) and tone (23) mappers.
                DynamicScheme dynamicScheme = (DynamicScheme) obj;
                // Each call builds a new DynamicColor; the true flag and the three trailing nulls
                // go straight to its constructor.
                return new DynamicColor("background", new DynamicColorMapper(22), new DynamicColorMapper(23), true, null, null, null);
        }
    }

    /**
     * Only the tag is stored; the MaterialDynamicColors argument is not kept.
     */
    public DynamicColorMapper(MaterialDynamicColors materialDynamicColors, int i) {
        this.kind = i;
    }
}
