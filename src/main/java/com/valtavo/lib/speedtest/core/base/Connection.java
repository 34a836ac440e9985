/*
 * One HTTP/1.1 connection to a speed test server over a plain socket (TLS for https), kept alive
 * between requests. Requests are written by hand and answers read byte by byte, so the tests can
 * time the exchange and count the bytes exactly.
 */
package com.valtavo.lib.speedtest.core.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

public class Connection {
    private static final String USER_AGENT = "Speedtest-Android/1.2";

    private final Socket socket;
    private final String host;
    private final int port;
    private final boolean https;
    private InputStream in;
    private OutputStream out;

    /**
     * Connects at once. The url's path is ignored: request paths are taken relative to the root.
     * A buffer size of -1 keeps the system default.
     */
    public Connection(String url, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer) {
        try {
            URL u = new URL(url);
            host = u.getHost();
            https = "https".equalsIgnoreCase(u.getProtocol());
            if (!https && !"http".equalsIgnoreCase(u.getProtocol())) throw new IllegalArgumentException("Unsupported protocol: " + url);
            port = u.getPort() != -1 ? u.getPort() : (https ? 443 : 80);
            Socket s = https ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (recvBuffer > 0) s.setReceiveBufferSize(recvBuffer);
            if (sendBuffer > 0) s.setSendBufferSize(sendBuffer);
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), connectTimeout);
            if (soTimeout > 0) s.setSoTimeout(soTimeout);
            socket = s;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to connect to " + url + ": " + e, e);
        }
    }

    public Connection(String url) {
        this(url, 5000, 10000, -1, -1);
    }

    public InputStream getInputStream() throws IOException {
        if (in == null) in = socket.getInputStream();
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        if (out == null) out = socket.getOutputStream();
        return out;
    }

    private String target(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    private String hostHeader() {
        boolean defaultPort = https ? port == 443 : port == 80;
        return defaultPort ? host : host + ":" + port;
    }

    public void GET(String path, boolean keepAlive) throws IOException {
        String request = "GET " + target(path) + " HTTP/1.1\r\n"
                + "Host: " + hostHeader() + "\r\n"
                + "User-Agent: " + USER_AGENT + "\r\n"
                + "Accept: */*\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        OutputStream o = getOutputStream();
        o.write(request.getBytes(StandardCharsets.US_ASCII));
        o.flush();
    }

    /** Writes the request head only; the caller writes contentLength bytes of body after it. */
    public void POST(String path, boolean keepAlive, String contentType, long contentLength) throws IOException {
        String request = "POST " + target(path) + " HTTP/1.1\r\n"
                + "Host: " + hostHeader() + "\r\n"
                + "User-Agent: " + USER_AGENT + "\r\n"
                + "Accept: */*\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        OutputStream o = getOutputStream();
        o.write(request.getBytes(StandardCharsets.US_ASCII));
        o.flush();
    }

    /** One line of the answer without its line end; null at the end of the stream. */
    public String readLineUnbuffered() throws IOException {
        InputStream i = getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = i.read();
            if (b < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (b == '\n') break;
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Reads the status line and the headers of an answer. The map has the header names in lower
     * case, the status code under ":status" and the whole status line under ":line".
     */
    public HashMap<String, String> parseResponseHeaders() throws IOException {
        String status = readLineUnbuffered();
        if (status == null) throw new IOException("Connection closed by the server");
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("Not an HTTP answer: " + status);
        HashMap<String, String> headers = new HashMap<>();
        headers.put(":line", status);
        headers.put(":status", parts[1]);
        while (true) {
            String line = readLineUnbuffered();
            if (line == null) throw new IOException("Connection closed inside the headers");
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** Content-Length of an answer, -1 when it has none. */
    public static long contentLength(HashMap<String, String> headers) {
        String value = headers.get("content-length");
        if (value == null) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Reads and drops count bytes of body (to the end of the stream when count is -1); returns the bytes read. */
    public long skipBody(long count) throws IOException {
        InputStream i = getInputStream();
        byte[] buf = new byte[16384];
        long total = 0;
        while (count < 0 || total < count) {
            int want = count < 0 ? buf.length : (int) Math.min(buf.length, count - total);
            int n = i.read(buf, 0, want);
            if (n < 0) {
                if (count < 0) break;
                throw new IOException("Connection closed inside the body");
            }
            total += n;
        }
        return total;
    }

    public void close() {
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }
}
