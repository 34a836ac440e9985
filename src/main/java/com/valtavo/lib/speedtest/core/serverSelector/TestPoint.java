/*
 * One speed test server: its origin (scheme://host[:port]/) and the backend paths of its download,
 * upload, ping and IP lookup endpoints.
 */
package com.valtavo.lib.speedtest.core.serverSelector;

public class TestPoint {
    private final String name;
    private final String server;
    private final String dlURL;
    private final String ulURL;
    private final String pingURL;
    private final String getIpURL;

    public TestPoint(String name, String server, String dlURL, String ulURL, String pingURL, String getIpURL) {
        this.name = name;
        this.server = server.endsWith("/") ? server : server + "/";
        this.dlURL = dlURL;
        this.ulURL = ulURL;
        this.pingURL = pingURL;
        this.getIpURL = getIpURL;
    }

    /** A server with the standard backend paths. */
    public TestPoint(String origin) {
        this(origin, origin, "backend/garbage.php", "backend/empty.php", "backend/empty.php", "backend/getIP.php");
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }
}
