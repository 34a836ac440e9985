// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// the status handed to OnAdapterInitializationCompleteListener (no adapters).
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationStatus {
}
