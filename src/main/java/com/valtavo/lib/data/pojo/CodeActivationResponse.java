/*
 * Answer of a code activation: the app id the code unlocks and how many seconds it stays active.
 * Gson fills it from the API response or from the relay function's body map.
 */
package com.valtavo.lib.data.pojo;

public class CodeActivationResponse {
    private String appId;
    private long activeSeconds;

    public String getAppId() {
        return appId;
    }

    public long getActiveSeconds() {
        return activeSeconds;
    }
}
