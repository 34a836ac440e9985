/*
 * Answer of the session check (Repository.refreshSession); status 0 means the user is not pro.
 */
package com.valtavo.lib.data.pojo;

public class CheckProResponse {
    private int status;

    public int getStatus() {
        return status;
    }
}
