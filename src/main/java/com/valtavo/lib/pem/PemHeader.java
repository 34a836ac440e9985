package com.valtavo.lib.pem;

import android.content.Context;
import android.text.TextUtils;

/**
 * The app's side of the config protection. create builds the header sent with a config request:
 * the server and the hex SHA-1 hashes of the app's signing certificates (PemSignInfo). decode is
 * asked for configs that arrive encrypted (settings conf_e 1 and no plain marker); no cipher for
 * them is in the tree, so it gives null and the dashboard treats the config as missing.
 */
public final class PemHeader {

    private PemHeader() {
    }

    public static String create(Context context, String server) {
        String hashes = TextUtils.join(",", new PemSignInfo(context).getSigningCertificateHashes(context.getPackageName()));
        return server + ";" + hashes;
    }

    public static String decode(Context context, String config) {
        return null;
    }
}
