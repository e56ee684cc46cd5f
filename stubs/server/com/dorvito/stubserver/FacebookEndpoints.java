package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph API (not Facebook's service), under /graph: the signed-in user
 * (access token state "facebook.token", user id "fb-user") creates an unpublished live video on a
 * target (me, a page or a group), reads its permalink and publishes it (status LIVE_NOW). Each live
 * video is kept as state "facebook.live.&lt;id&gt;" (target, title, privacy, status) so it can be read
 * back; its stream url points at state "facebook.ingest".
 */
public class FacebookEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        s.state.putIfAbsent("facebook.token", "fb-token");
        s.state.putIfAbsent("facebook.ingest", "rtmp://127.0.0.1:1935/rtmp");

        s.on("POST /graph/*", ex -> {
            Map<String, String> p = StubServer.params(ex);
            if (!authorized(s, ex, p)) {
                return;
            }
            String[] path = ex.getRequestURI().getPath().substring("/graph/".length()).split("/");
            if (path.length == 2 && "live_videos".equals(path[1])) {
                String id = String.valueOf(10_000 + s.state.size());
                JsonObject live = new JsonObject();
                live.addProperty("target", "me".equals(path[0]) ? "fb-user" : path[0]);
                live.addProperty("title", p.get("title"));
                live.addProperty("privacy", p.get("privacy"));
                live.addProperty("status", p.get("status"));
                s.state.put("facebook.live." + id, live);
                s.state.put("facebook.lastLive", id);
                JsonObject body = new JsonObject();
                body.addProperty("id", id);
                body.addProperty("stream_url", s.state.get("facebook.ingest") + "/FB-" + id + "-0-key");
                StubServer.reply(ex, 200, GSON.toJson(body));
            } else if (path.length == 1 && s.state.containsKey("facebook.live." + path[0])) {
                if (p.containsKey("status")) {
                    live(s, path[0]).addProperty("status", p.get("status"));
                }
                StubServer.reply(ex, 200, "{\"success\":true}");
            } else {
                error(ex, 100, "Unsupported post request");
            }
        });
        s.on("GET /graph/*", ex -> {
            Map<String, String> p = StubServer.params(ex);
            if (!authorized(s, ex, p)) {
                return;
            }
            String id = ex.getRequestURI().getPath().substring("/graph/".length());
            JsonObject live = live(s, id);
            if (live == null) {
                error(ex, 100, "Unsupported get request");
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("permalink_url", "/" + live.get("target").getAsString() + "/videos/" + id + "/");
            StubServer.reply(ex, 200, GSON.toJson(body));
        });
    }

    /** The live video created last, null before any. */
    public static JsonObject lastLive(StubServer s) {
        Object id = s.state.get("facebook.lastLive");
        return id == null ? null : live(s, (String) id);
    }

    private static JsonObject live(StubServer s, String id) {
        return (JsonObject) s.state.get("facebook.live." + id);
    }

    private static boolean authorized(StubServer s, HttpExchange ex, Map<String, String> p) throws IOException {
        if (s.state.get("facebook.token").equals(p.get("access_token"))) {
            return true;
        }
        error(ex, 190, "Invalid OAuth access token.");
        return false;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        StubServer.reply(ex, 400, "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code + "}}");
    }
}
