/*
 * Answer of the public-ip lookup: the address seen from outside and its country.
 */
package com.valtavo.lib.data.pojo;

public class IpResponse {
    private String ip;
    private String country;

    public String getIp() {
        return ip;
    }

    public String getCountry() {
        return country;
    }
}
