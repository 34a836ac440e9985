// Stand-in for the app's REST API server (the backend behind data/api/ApiService and ApiMainService, which cannot be
// had: its default url is unreachable here). An HTTP server on 127.0.0.1 (an ephemeral port) that answers the
// paths the app calls below "/api/", from a JSON data file of the same shape as the Firestore stand-in's
// firestore.json (collections of documents of fields), read afresh on every request:
//   GET  <v>-settings                  the document settings/<v> (AdSettings)
//   GET  <v>-<p>servers                the field "servers" of <p>servers_list/<v> (p: "", "ss_" or "wg_")
//   GET  <v>-<p>server, X-Pem header   the field "config" of <p>servers/<server> as text; the header is
//                                      "<server>;<certificate hashes>" (PemHeader.create)
//   GET  <v>/faq/<lang>                the field "questions" of faq/<v>_<lang>
//   GET  session, POST pro             {"status":0}: the user is not pro (no purchase can be verified here)
//   POST key/activate                  always refused, as a licence server that knows no code: HTTP 400
//                                      {"status":0,"error":1}, the form the app gives a refused activation
//   POST <v>/connection_error          accepted, empty answer (ApiMainService; the app builds that one on a
//                                      fixed url of its own, so its reports reach here only if pointed here)
// A document or field the data file lacks gives 404, as does any other path; a missing or invalid data file 503.
// setUp(context) is what a run or test calls before the app's first activity: it copies the run data files from
// the class path into the app's files dir, starts a server on the copied firestore.json and points the app's API
// base url ("preferences" key_last_url) at it.
package com.valtavo.backend;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalApiServer {

    /** The run data files copied into the app's files dir; in them, API_URL stands for the server's base url. */
    public static final String[] DATA_FILES = {"firestore.json", "remote_config.json"};
    public static final String API_URL = "{api_url}";

    private static final Pattern SETTINGS = Pattern.compile("([^/]+)-settings");
    private static final Pattern SERVERS = Pattern.compile("([^/]+)-(ss_|wg_)?servers");
    private static final Pattern SERVER_CONFIG = Pattern.compile("([^/]+)-(ss_|wg_)?server");
    private static final Pattern FAQ = Pattern.compile("([^/]+)/faq/([^/]+)");
    private static final Pattern CONNECTION_ERROR = Pattern.compile("([^/]+)/connection_error");

    private final File dataFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LocalApiServer");
        thread.setDaemon(true);
        return thread;
    });

    /** Starts serving the given data file. */
    public LocalApiServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        // Started from a daemon thread, so its dispatcher thread is a daemon too (a thread inherits
        // that): a server left running never keeps a run's JVM alive.
        Thread starter = new Thread(server::start, "LocalApiServer-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    /**
     * Copies the run data files (class-path resources) into the app's files dir, starts a server on
     * its firestore.json and stores the server's url as the app's API base url.
     */
    public static LocalApiServer setUp(Context context) throws IOException {
        File dir = context.getFilesDir();
        LocalApiServer server = new LocalApiServer(new File(dir, DATA_FILES[0]));
        for (String name : DATA_FILES) {
            try (InputStream in = LocalApiServer.class.getClassLoader().getResourceAsStream(name)) {
                if (in == null) {
                    server.stop();
                    throw new FileNotFoundException("class-path resource " + name);
                }
                String text = new String(readAll(in), StandardCharsets.UTF_8).replace(API_URL, server.getBaseUrl());
                Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
        }
        // As RepositoryImpl.saveLastUrl stores it: the url and when it was set.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putLong("key_last_url_time", System.currentTimeMillis())
                .putString("key_last_url", server.getBaseUrl())
                .commit();
        return server;
    }

    /** The API base url, e.g. http://127.0.0.1:41234/api/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!path.startsWith("/api/")) {
                send(exchange, 404, null, null);
                return;
            }
            path = path.substring("/api/".length());
            JsonObject data;
            try {
                data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                send(exchange, 503, null, null);
                return;
            }
            Matcher m;
            if ("GET".equals(method)) {
                if ((m = SETTINGS.matcher(path)).matches()) {
                    sendJson(exchange, field(data, "settings", m.group(1), null));
                } else if ((m = SERVERS.matcher(path)).matches()) {
                    sendJson(exchange, field(data, prefix(m.group(2)) + "servers_list", m.group(1), "servers"));
                } else if ((m = SERVER_CONFIG.matcher(path)).matches()) {
                    String pem = exchange.getRequestHeaders().getFirst("X-Pem");
                    String server = pem == null ? "" : pem.split(";", -1)[0];
                    JsonElement config = field(data, prefix(m.group(2)) + "servers", server, "config");
                    if (config == null || !config.isJsonPrimitive()) {
                        send(exchange, 404, null, null);
                    } else {
                        send(exchange, 200, "text/plain; charset=utf-8", config.getAsString());
                    }
                } else if ((m = FAQ.matcher(path)).matches()) {
                    sendJson(exchange, field(data, "faq", m.group(1) + "_" + m.group(2), "questions"));
                } else if ("session".equals(path)) {
                    send(exchange, 200, "application/json", "{\"status\":0}");
                } else {
                    send(exchange, 404, null, null);
                }
            } else if ("POST".equals(method)) {
                if ("pro".equals(path)) {
                    send(exchange, 200, "application/json", "{\"status\":0}");
                } else if ("key/activate".equals(path)) {
                    send(exchange, 400, "application/json", "{\"status\":0,\"error\":1}");
                } else if (CONNECTION_ERROR.matcher(path).matches()) {
                    send(exchange, 200, null, null);
                } else {
                    send(exchange, 404, null, null);
                }
            } else {
                send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static String prefix(String group) {
        return group == null ? "" : group;
    }

    /** The document collection/document, or one of its fields when name is set; null when absent. */
    private static JsonElement field(JsonObject data, String collection, String document, String name) {
        JsonElement docs = data.get(collection);
        if (docs == null || !docs.isJsonObject()) return null;
        JsonElement doc = docs.getAsJsonObject().get(document);
        if (doc == null || !doc.isJsonObject()) return null;
        return name == null ? doc : doc.getAsJsonObject().get(name);
    }

    private static void sendJson(HttpExchange exchange, JsonElement body) throws IOException {
        if (body == null) {
            send(exchange, 404, null, null);
        } else {
            send(exchange, 200, "application/json", body.toString());
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
