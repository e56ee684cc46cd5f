/* Stand-in server for tests (not the real services): answers in place of the app's backend and the web APIs it calls. */
package com.dorvito.stubserver;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in server (not the real services): one in-memory HTTP server on 127.0.0.1 that answers, in place of
 * the app's own backend (api.service.example, backend.example, server.example) and the web APIs it calls
 * (YouTube Data API, Tamago...), exactly the endpoints the code calls. Each area registers its endpoints
 * (the *Endpoints classes beside this one); state lives in {@link #state}, so what a call creates can be
 * read back. {@link #pointApp()} points the app's base-URL setting ({@link BaseUrls}) at it.
 */
public class StubServer {

    /** One endpoint: answers an exchange (use the static helpers below). */
    public interface Endpoint {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** In-memory state shared by the endpoints, by key. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** "METHOD /path?query" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts a server on a free port of 127.0.0.1, with no endpoints: each test registers the areas it needs. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", s::dispatch);
        s.server.start();
        return s;
    }

    /** Registers an endpoint for "METHOD /path" ("GET /a/b"); a path ending in "/*" takes everything below it. */
    public StubServer on(String methodAndPath, Endpoint endpoint) {
        endpoints.put(methodAndPath, endpoint);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's base-URL setting at this server. */
    public StubServer pointApp() {
        BaseUrls.API = url();
        BaseUrls.BACKEND = url();
        BaseUrls.SERVER = url();
        BaseUrls.NOTIFY = url();
        BaseUrls.YOUTUBE = url() + "/youtube/v3/";
        BaseUrls.TAMAGO = url() + "/tamago";
        BaseUrls.TWITCH = url() + "/kraken";
        BaseUrls.TWITCH_CHAT = url() + "/tmi/rooms";
        BaseUrls.FACEBOOK_GRAPH = url() + "/graph";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        Endpoint e = endpoints.get(method + " " + path);
        for (String p = path; e == null && p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            e = endpoints.get(method + " " + p + "/*");
        }
        try {
            if (e == null) {
                reply(ex, 404, "{\"error\":\"no such endpoint\"}");
            } else {
                e.handle(ex);
            }
        } finally {
            ex.close();
        }
    }

    /** The request body as text. */
    public static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The query parameters (and, for a form POST, the form fields). */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(ex), map);
        }
        return map;
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Sends a JSON (or any text) answer. */
    public static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
