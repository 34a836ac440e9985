/*
 * Error body of a failed API call, e.g. {"status":0,"error":1003}.
 */
package com.valtavo.lib.data.pojo;

public class ErrorResponse {
    private int error;

    public int getError() {
        return error;
    }
}
