/*
 * Ad and start-up settings for the app, read from the API or the document store and cached as JSON
 * by SettingPreferences. Gson fills the fields by their own names. The int flags are 0 or 1; the
 * start/fip/local values are server ips per protocol (plain = OpenVPN, ss = Shadowsocks,
 * wg = WireGuard) and stay null when the settings don't name one.
 */
package com.valtavo.lib.data.pojo;

public class AdSettings {
    private int google;
    private int strict_u;
    private int strtAd;
    private int proForPro;
    private int listUpWhenStart;
    private String minVersion;
    private String startProServer;
    private String startFreeServer;
    private String fip;
    private String ssStartProServer;
    private String ssStartFreeServer;
    private String ssFip;
    private String wgStartProServer;
    private String wgStartFreeServer;
    private String wgFip;
    private String localIp;
    private String localProIp;
    private String ssLocalIp;
    private String ssLocalProIp;
    private String wgLocalIp;
    private String wgLocalProIp;
    private String testServer;
    private long startTime;

    public int getGoogle() {
        return google;
    }

    public int getStrict_u() {
        return strict_u;
    }

    public int getStrtAd() {
        return strtAd;
    }

    public int getProForPro() {
        return proForPro;
    }

    public int getListUpWhenStart() {
        return listUpWhenStart;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getStartProServer() {
        return startProServer;
    }

    public String getStartFreeServer() {
        return startFreeServer;
    }

    public String getFip() {
        return fip;
    }

    public String getSsStartProServer() {
        return ssStartProServer;
    }

    public String getSsStartFreeServer() {
        return ssStartFreeServer;
    }

    public String getSsFip() {
        return ssFip;
    }

    public String getWgStartProServer() {
        return wgStartProServer;
    }

    public String getWgStartFreeServer() {
        return wgStartFreeServer;
    }

    public String getWgFip() {
        return wgFip;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getLocalProIp() {
        return localProIp;
    }

    public String getSsLocalIp() {
        return ssLocalIp;
    }

    public String getSsLocalProIp() {
        return ssLocalProIp;
    }

    public String getWgLocalIp() {
        return wgLocalIp;
    }

    public String getWgLocalProIp() {
        return wgLocalProIp;
    }

    public String getTestServer() {
        return testServer;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    // Read by the dashboard: conf_e 1 = server configs come encrypted; connectAdsDay = day from
    // the first launch on which connect ads start; discAd 1 = ask before a disconnect; adsP =
    // seconds between two rewarded ads.
    private int conf_e;
    private int connectAdsDay;
    private int discAd;
    private int adsP;

    public int getConf_e() {
        return conf_e;
    }

    public int getConnectAdsDay() {
        return connectAdsDay;
    }

    public int getDiscAd() {
        return discAd;
    }

    public int getAdsP() {
        return adsP;
    }
}
