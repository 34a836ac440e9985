/*
 * Body of the pro request sent with a Play subscription purchase.
 */
package com.valtavo.lib.data.pojo;

public class GetProRequest {
    private String subscriptionId;
    private String packageName;
    private String token;

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
