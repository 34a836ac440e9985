package com.valtavo.lib.pem;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * Install and region checks of the app (static). isSignatureValid is the official-build check
 * behind UnofficialDialog: PemSignInfo reads the signing certificates only for a store install and
 * otherwise returns its one-entry feature fallback, which does not count as signed.
 */
public class PemGenerationException extends Exception {

    /** The feature string PemSignInfo returns instead of certificate hashes. */
    private static final String UNSIGNED_FALLBACK = "android.hardware.location.gps";

    public static boolean isSignatureValid(Context context) {
        try {
            List<String> hashes = new PemSignInfo(context).getSigningCertificateHashes(context.getPackageName());
            return !hashes.isEmpty() && !hashes.contains(UNSIGNED_FALLBACK);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the device is in the region the settings' local servers serve. The tree holds no
     * rule for that region, so every device counts as outside it (the fip servers are used).
     */
    public static boolean isLocalRegion(Context context) {
        return false;
    }

    public static boolean isGooglePlayAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * True where the legal links (terms, privacy policy) of the remove-ads screen are not shown:
     * on TV devices, which have no browser to open them.
     */
    public static boolean isLegalLinksHidden(Activity activity) {
        return com.valtavo.lib.App.isTvDevice;
    }
}
