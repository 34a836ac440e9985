// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// information about the response that served an ad.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class ResponseInfo {
    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }
}
