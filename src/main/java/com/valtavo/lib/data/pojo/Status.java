/*
 * Whether a server (or user) is free or pro; stored as its name by StatusConvector.
 */
package com.valtavo.lib.data.pojo;

public enum Status {
    FREE,
    PRO
}
