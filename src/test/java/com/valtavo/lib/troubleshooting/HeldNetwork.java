package com.valtavo.lib.troubleshooting;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network around a test, all on 127.0.0.1. Installed as the JVM's proxy selector, it sends
 * every request for a host other than 127.0.0.1 (the fixed hosts the app pings, its built-in
 * reserve url) to a local proxy that fails it at once: nothing leaves the machine. The same
 * server also stands at {@link #heldUrl()}, a reserve url whose requests are kept waiting while
 * {@link #hold()} is in force and fail when {@link #release()}d, so a test decides when the
 * connection check can end.
 */
final class HeldNetwork extends ProxySelector implements AutoCloseable {
    private final ServerSocket socket;
    private final List<Socket> held = new ArrayList<>();
    private final ProxySelector previous = ProxySelector.getDefault();
    private boolean holding;

    HeldNetwork() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "HeldNetwork");
        acceptor.setDaemon(true);
        acceptor.start();
        ProxySelector.setDefault(this);
    }

    String heldUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/held/";
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread handler = new Thread(() -> handle(connection), "HeldNetwork-request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket connection) {
        boolean toHold = "GET /held/ HTTP/1.1".equals(requestLine(connection));
        synchronized (this) {
            if (toHold && holding) {
                held.add(connection);
                return;
            }
        }
        closeQuietly(connection);
    }

    private static String requestLine(Socket connection) {
        StringBuilder line = new StringBuilder();
        try {
            connection.setSoTimeout(5000);
            InputStream in = connection.getInputStream();
            for (int c = in.read(); c >= 0 && c != '\r' && c != '\n' && line.length() < 200; c = in.read()) {
                line.append((char) c);
            }
        } catch (IOException ignored) {
        }
        return line.toString();
    }

    synchronized void hold() {
        holding = true;
    }

    /** Fails the held requests and every later one. */
    synchronized void release() {
        holding = false;
        for (Socket connection : held) closeQuietly(connection);
        held.clear();
    }

    private static void closeQuietly(Socket connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        if ("127.0.0.1".equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort())));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previous);
        release();
        socket.close();
    }
}
