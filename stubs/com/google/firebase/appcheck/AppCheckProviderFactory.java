// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck, not served by any registry): a factory
// of App Check attestation providers.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
