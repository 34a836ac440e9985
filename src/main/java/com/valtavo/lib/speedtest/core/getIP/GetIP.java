/*
 * Thread that asks the speed test server which address it sees this device at. The subclass sets
 * connection, path, noCacheMode and distance, then starts it; the answer's body goes to
 * onIpReceived, a failure's description to onIpFailed.
 */
package com.valtavo.lib.speedtest.core.getIP;

import com.valtavo.lib.speedtest.core.base.Connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public abstract class GetIP extends Thread {
    protected Connection connection;
    protected String path;
    protected boolean noCacheMode = false;
    protected String distance = null;

    public GetIP() {
        super("GetIP");
    }

    @Override
    public void run() {
        try {
            // The query always starts with isp=true; distance is added only when set, and
            // noCacheMode adds a random r. For example, with distance "km" and no cache mode the
            // query is "isp=true&distance=km".
            String query = "isp=true" + (distance != null ? "&distance=" + distance : "")
                    + (noCacheMode ? "&r=" + Math.random() : "");
            // Uses "&" when the path already has a query and "?" otherwise, so "backend/getIP.php"
            // becomes "backend/getIP.php?isp=true...".
            String s = path + (path.contains("?") ? "&" : "?") + query;
            connection.GET(s, false);
            HashMap<String, String> headers = connection.parseResponseHeaders();
            // Only a status line containing "200 OK" counts as success; any other answer goes to
            // onIpFailed.
            if (!headers.get(":line").contains("200 OK")) {
                onIpFailed("Did not get a 200 OK: " + headers.get(":line"));
                return;
            }
            long length = Connection.contentLength(headers);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // With a length of -1 the body is read to the end of the stream. Otherwise reading
            // stops after length bytes, or earlier if the stream ends first.
            while (length < 0 || body.size() < length) {
                int want = length < 0 ? buf.length : (int) Math.min(buf.length, length - body.size());
                int n = in.read(buf, 0, want);
                if (n < 0) break;
                body.write(buf, 0, n);
            }
            connection.close();
            onIpReceived(new String(body.toByteArray(), StandardCharsets.UTF_8).trim());
        } catch (Throwable t) {
            connection.close();
            onIpFailed(t.toString());
        }
    }

    public abstract void onIpReceived(String ip);

    public abstract void onIpFailed(String errorDesc);
}
