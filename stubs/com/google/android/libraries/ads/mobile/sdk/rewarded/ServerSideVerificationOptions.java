// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// data forwarded to server-side reward verification (kept on the ad; nothing is sent).
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public final class ServerSideVerificationOptions {
    private final String customData;
    private final String userId;

    public ServerSideVerificationOptions(String customData, String userId) {
        this.customData = customData;
        this.userId = userId;
    }

    public String getCustomData() {
        return customData;
    }

    public String getUserId() {
        return userId;
    }
}
