package com.services;

/**
 * Process-wide flag: the App Check provider has been installed on the remote Firebase app
 * (FirestoreDataSource.getRemoteApp installs it once).
 */
public final class AppCheckHelper {
    public static boolean installed = false;

    private AppCheckHelper() {
    }
}
