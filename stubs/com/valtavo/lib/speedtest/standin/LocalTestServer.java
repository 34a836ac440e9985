// Stand-in for the remote servers the diagnostics talk to (no such server is reachable from a run or
// a test): a small HTTP/1.1 server on 127.0.0.1 that answers with real bytes. It serves the
// LibreSpeed backend of the test server (backend/empty.php for ping and upload, backend/garbage.php
// ?ckSize=N with N MiB of random bytes, backend/getIP.php with the client's address), the speedtest.net
// style files (randomNxN.jpg, upload.php), a plain public-IP answer (/ip) and any status code
// (/status/N) for the IP and service checks; every other path answers 200 OK. Point the app at it
// through the settings it has: the test server of the ad settings ("127.0.0.1:<port>") and the IP
// check's URL list.
package com.valtavo.lib.speedtest.standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalTestServer {
    private static final int MIB = 1024 * 1024;

    private final ServerSocket serverSocket;
    private final byte[] randomBlock = new byte[MIB];
    private volatile boolean running = true;
    /** Requests answered so far, by path (without query). */
    private final Map<String, AtomicInteger> hits = new HashMap<>();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong bytesSent = new AtomicLong();

    private LocalTestServer(int port) throws IOException {
        new Random().nextBytes(randomBlock);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread acceptor = new Thread(this::acceptLoop, "LocalTestServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static LocalTestServer start() throws IOException {
        return new LocalTestServer(0);
    }

    public static LocalTestServer start(int port) throws IOException {
        return new LocalTestServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** "127.0.0.1:port", the form the ad settings' test server takes. */
    public String getHostAndPort() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getHits(String path) {
        synchronized (hits) {
            AtomicInteger n = hits.get(path);
            return n == null ? 0 : n.get();
        }
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "LocalTestServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (b == '\n') return line.toString("ISO-8859-1");
            if (b != '\r') line.write(b);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            String client = s.getInetAddress().getHostAddress();
            while (running) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) return;
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) return;
                String method = parts[0].toUpperCase(Locale.US);
                String target = parts[1];
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
                // Only a Content-Length body is read here; a chunked request body, which HTTP/1.1
                // servers accept, is not decoded, so its bytes are taken as the next request line.
                long length = 0;
                if (headers.containsKey("content-length")) length = Long.parseLong(headers.get("content-length"));
                long received = 0;
                byte[] buf = new byte[65536];
                while (received < length) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, length - received));
                    if (n < 0) return;
                    received += n;
                }
                bytesReceived.addAndGet(received);
                // The connection stays open unless the client sends Connection: close, whatever
                // HTTP version the request line names, whereas HTTP/1.0 closes by default.
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                // answer never looks at the method, so a HEAD request gets a full body here,
                // whereas in HTTP a HEAD answer carries none.
                answer(out, method, target, client, received, close);
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private void answer(OutputStream out, String method, String target, String client, long received, boolean close)
            throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        synchronized (hits) {
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        }
        if (path.endsWith("/garbage.php")) {
            int chunks = 4;
            for (String param : query.split("&")) {
                if (param.startsWith("ckSize=")) {
                    try {
                        chunks = Math.max(1, Math.min(1024, Integer.parseInt(param.substring(7))));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            head(out, 200, "OK", "application/octet-stream", (long) chunks * MIB, close);
            for (int i = 0; i < chunks; i++) {
                out.write(randomBlock);
                bytesSent.addAndGet(MIB);
            }
            return;
        }
        if (path.matches(".*/random\\d+x\\d+\\.jpg")) {
            int size = Integer.parseInt(path.replaceAll(".*/random(\\d+)x\\d+\\.jpg", "$1"));
            // The body is random bytes whose length comes from the name, not a JPEG image as
            // speedtest.net's files are: random500x500.jpg gives 500*500/8 = 31250 bytes, held
            // between 1024 bytes and 8 MiB.
            long bytes = Math.max(1024L, Math.min(8L * MIB, (long) size * size / 8));
            head(out, 200, "OK", "image/jpeg", bytes, close);
            long left = bytes;
            while (left > 0) {
                int n = (int) Math.min(randomBlock.length, left);
                out.write(randomBlock, 0, n);
                left -= n;
            }
            bytesSent.addAndGet(bytes);
            return;
        }
        if (path.startsWith("/status/")) {
            int code;
            try {
                code = Integer.parseInt(path.substring(8));
            } catch (NumberFormatException e) {
                code = 400;
            }
            text(out, code, "Status " + code, "status " + code, close);
            return;
        }
        String body;
        if (path.endsWith("/empty.php")) body = "";
        else if (path.endsWith("/getIP.php")) body = "{\"processedString\":\"" + client + "\",\"rawIspInfo\":\"\"}";
        else if (path.endsWith("/upload.php")) body = "size=" + received;
        else if (path.equals("/ip")) body = client + "\n";
        else body = "OK";
        text(out, 200, "OK", body, close);
    }

    private static void head(OutputStream out, int code, String reason, String type, long length, boolean close) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
    }

    private void text(OutputStream out, int code, String reason, String body, boolean close) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        head(out, code, reason, "text/plain; charset=utf-8", bytes.length, close);
        out.write(bytes);
        bytesSent.addAndGet(bytes.length);
    }
}
