/* Stand-in for Facebook's Graph API (live videos, the user's pages, groups and profile). */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph API (not Facebook's service), under /graph: the signed-in user
 * (access token state "facebook.token", name "facebook.name") creates an unpublished live video on
 * a target (me, a page or a group), reads its permalink, video, thumbnail, viewers and comments,
 * publishes it (status LIVE_NOW) and ends it (status VOD). Each live video is kept as state
 * "facebook.live.&lt;id&gt;" so it can be read back; its stream url points at state
 * "facebook.ingest". The user's pages ("facebook.pages") and the groups ("facebook.groups", with
 * the ones the user manages) are lists that {@link #addPage} and {@link #addGroup} fill.
 */
public class FacebookEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        s.state.putIfAbsent("facebook.token", "fb-token");
        s.state.putIfAbsent("facebook.name", "Stub User");
        s.state.putIfAbsent("facebook.ingest", "rtmp://127.0.0.1:1935/rtmp");
        s.state.putIfAbsent("facebook.pages", new JsonArray());
        s.state.putIfAbsent("facebook.groups", new JsonArray());

        s.on("POST /graph/*", ex -> {
            Map<String, String> p = StubServer.params(ex);
            if (!authorized(s, ex, p)) {
                return;
            }
            String[] path = path(ex);
            if (path.length == 2 && "live_videos".equals(path[1])) {
                String id = String.valueOf(10_000 + s.state.size());
                JsonObject live = new JsonObject();
                live.addProperty("target", "me".equals(path[0]) ? "fb-user" : path[0]);
                live.addProperty("title", p.get("title"));
                live.addProperty("privacy", p.get("privacy"));
                live.addProperty("status", p.get("status"));
                live.addProperty("live_views", 0);
                live.add("comments", new JsonArray());
                s.state.put("facebook.live." + id, live);
                s.state.put("facebook.lastLive", id);
                JsonObject body = new JsonObject();
                body.addProperty("id", id);
                body.addProperty("stream_url", s.state.get("facebook.ingest") + "/FB-" + id + "-0-key");
                StubServer.reply(ex, 200, GSON.toJson(body));
            } else if (path.length == 1 && live(s, path[0]) != null) {
                if (p.containsKey("status")) {
                    live(s, path[0]).addProperty("status", p.get("status"));
                }
                if ("true".equals(p.get("end_live_video"))) {
                    live(s, path[0]).addProperty("status", "VOD");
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
            String[] path = path(ex);
            String id = path[0];
            String edge = path.length > 1 ? path[1] : "";
            JsonObject body = new JsonObject();
            if ("me".equals(id) && "accounts".equals(edge)) {
                body.add("data", list(s, "facebook.pages"));
            } else if ("me".equals(id) && "groups".equals(edge)) {
                body.add("data", groups(s, "", true));
            } else if ("search".equals(id) && "group".equals(p.get("type"))) {
                body.add("data", groups(s, p.get("q").toLowerCase(), false));
            } else if ("me".equals(id) && "picture".equals(edge)) {
                body.add("data", picture(s, "me").getAsJsonObject("data"));
            } else if ("me".equals(id)) {
                body.addProperty("id", "fb-user");
                body.addProperty("name", (String) s.state.get("facebook.name"));
            } else if (live(s, id) != null && "comments".equals(edge)) {
                JsonArray comments = live(s, id).getAsJsonArray("comments");
                JsonArray page = new JsonArray();
                // The "after" cursor is the plain count of comments already stored, read back here
                // as an index, unlike the Graph API's opaque cursors; a cursor that is not a
                // number makes parseInt throw.
                int after = p.containsKey("after") ? Integer.parseInt(p.get("after")) : 0;
                for (int i = after; i < comments.size(); i++) {
                    page.add(comments.get(i));
                }
                body.add("data", page);
                JsonObject cursors = new JsonObject();
                cursors.addProperty("after", String.valueOf(comments.size()));
                JsonObject paging = new JsonObject();
                paging.add("cursors", cursors);
                body.add("paging", paging);
            } else if (live(s, id) != null && edge.isEmpty()) {
                JsonObject live = live(s, id);
                JsonObject video = new JsonObject();
                video.addProperty("id", id);
                // the live's fields, as far as asked
                body.addProperty("id", id);
                for (String field : p.getOrDefault("fields", "").split(",")) {
                    if ("permalink_url".equals(field)) {
                        body.addProperty(field, "/" + live.get("target").getAsString() + "/videos/" + id + "/");
                    } else if ("video".equals(field)) {
                        body.add(field, video);
                    } else if ("picture".equals(field)) {
                        body.addProperty(field, s.url() + "/graph/" + id + "/picture");
                    } else if (live.has(field)) {
                        body.add(field, live.get(field));
                    }
                }
            } else if (find(s, id) != null && edge.isEmpty()) {
                body.addProperty("id", id);
                // With no fields parameter only the id is answered, where the Graph API answers a
                // page or group with its default fields, such as its name.
                for (String field : p.getOrDefault("fields", "").split(",")) {
                    if (find(s, id).has(field)) {
                        body.add(field, find(s, id).get(field));
                    }
                }
            } else {
                error(ex, 100, "Unsupported get request");
                return;
            }
            StubServer.reply(ex, 200, GSON.toJson(body));
        });
    }

    /** The live video created last, null before any. */
    public static JsonObject lastLive(StubServer s) {
        Object id = s.state.get("facebook.lastLive");
        return id == null ? null : live(s, (String) id);
    }

    /** A page the user manages, with its own access token. */
    public static void addPage(StubServer s, String id, String name) {
        JsonObject page = new JsonObject();
        page.addProperty("id", id);
        page.addProperty("name", name);
        page.addProperty("access_token", "page-token-" + id);
        page.add("picture", picture(s, id));
        list(s, "facebook.pages").add(page);
    }

    /** A group on Facebook; managed: whether the user manages it (and so may go live there). */
    public static void addGroup(StubServer s, String id, String name, boolean managed) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", name);
        group.addProperty("privacy", "OPEN");
        group.add("picture", picture(s, id));
        group.addProperty("managed", managed);
        list(s, "facebook.groups").add(group);
    }

    /** A viewer's comment on the live video, and the viewers watching it now. */
    public static void comment(StubServer s, String liveId, String name, String message, int viewers) {
        JsonObject from = new JsonObject();
        from.addProperty("name", name);
        JsonObject comment = new JsonObject();
        comment.add("from", from);
        comment.addProperty("message", message);
        live(s, liveId).getAsJsonArray("comments").add(comment);
        live(s, liveId).addProperty("live_views", viewers);
    }

    private static JsonObject live(StubServer s, String id) {
        return (JsonObject) s.state.get("facebook.live." + id);
    }

    private static JsonArray list(StubServer s, String key) {
        return (JsonArray) s.state.get(key);
    }

    /** The groups whose name holds the keyword, or (managedOnly) the ones the user manages. */
    private static JsonArray groups(StubServer s, String keyword, boolean managedOnly) {
        JsonArray found = new JsonArray();
        for (JsonElement e : list(s, "facebook.groups")) {
            JsonObject group = e.getAsJsonObject().deepCopy();
            if (group.remove("managed").getAsBoolean() || !managedOnly) {
                if (group.get("name").getAsString().toLowerCase().contains(keyword)) {
                    found.add(group);
                }
            }
        }
        return found;
    }

    /** A page or a group by id, null when none has it. */
    private static JsonObject find(StubServer s, String id) {
        for (String key : new String[]{"facebook.pages", "facebook.groups"}) {
            for (JsonElement e : list(s, key)) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject picture(StubServer s, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("url", s.url() + "/graph/" + id + "/picture");
        JsonObject picture = new JsonObject();
        picture.add("data", data);
        return picture;
    }

    private static String[] path(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring("/graph/".length()).split("/");
    }

    private static boolean authorized(StubServer s, HttpExchange ex, Map<String, String> p) throws IOException {
        // Only the one user token in "facebook.token" passes, so the page tokens that addPage
        // hands out are refused here with code 190, whereas the Graph API accepts a page's own
        // token for calls on that page.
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
