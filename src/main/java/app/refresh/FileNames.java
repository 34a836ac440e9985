/*
 * String joins used for file, channel and action names.
 */
package app.refresh;

public final class FileNames {

    /** The parts one after another, e.g. ("StatusChannel", "com.app") gives "StatusChannelcom.app". */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String concat(String first, String second) {
        return first.concat(second);
    }
}
