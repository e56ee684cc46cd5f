/* Stand-in for Tamago's web API. */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Tamago's web API (not Tamago's service), under /tamago: the OAuth token exchange
 * and refresh, the signed-in user (state "tamago.user", by the Bearer refresh token), the game
 * categories (state "tamago.games") and the opening of a live in the user's room, which hands back
 * an RTMP push address under state "tamago.ingest" and is kept as "tamago.live" (title, room,
 * languages) so it can be read back.
 */
public class TamagoEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        s.state.putIfAbsent("tamago.ingest", "rtmp://127.0.0.1:1935/tamago");
        s.state.putIfAbsent("tamago.refresh", "tm-refresh");
        s.state.putIfAbsent("tamago.user", GSON.fromJson("{uid:'tm1',username:'TamagoTester',avatar:'',"
                + "room_url:'https://tamago.example/room/tm1'}", JsonObject.class));
        s.state.putIfAbsent("tamago.games", GSON.fromJson("[{gid:9,name:'Mobile Games'},{gid:12,name:'Chatting'}]",
                JsonArray.class));

        s.on("POST /tamago/oauth2/token", ex -> {
            Map<String, String> form = StubServer.params(ex);
            boolean refresh = "refresh_token".equals(form.get("grant_type"));
            if (refresh ? !s.state.get("tamago.refresh").equals(form.get("refresh_token"))
                    : !"authorization_code".equals(form.get("grant_type")) || form.get("code") == null) {
                StubServer.reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            JsonObject token = new JsonObject();
            token.addProperty("access_token", "tm-access-" + now);
            token.addProperty("expires_in", 3600);
            token.addProperty("refresh_token", (String) s.state.get("tamago.refresh"));
            token.addProperty("issued_at", now);
            StubServer.reply(ex, 200, GSON.toJson(token));
        });
        s.on("GET /tamago/v1/user", ex -> {
            if (authorized(s, ex)) {
                StubServer.reply(ex, 200, GSON.toJson(s.state.get("tamago.user")));
            }
        });
        s.on("GET /tamago/v1/games", ex -> {
            if (authorized(s, ex)) {
                StubServer.reply(ex, 200, GSON.toJson(s.state.get("tamago.games")));
            }
        });
        s.on("POST /tamago/v1/live", ex -> {
            if (!authorized(s, ex)) {
                return;
            }
            Map<String, String> form = StubServer.params(ex);
            JsonObject live = new JsonObject();
            for (String key : new String[]{"title", "room_id", "languages"}) {
                live.addProperty(key, form.get(key));
            }
            s.state.put("tamago.live", live);
            JsonObject body = new JsonObject();
            String uid = ((JsonObject) s.state.get("tamago.user")).get("uid").getAsString();
            body.addProperty("stream_url", s.state.get("tamago.ingest") + "/" + uid + "-" + System.currentTimeMillis());
            StubServer.reply(ex, 200, GSON.toJson(body));
        });
    }

    /** The live opened last (title, room_id, languages), null before any. */
    public static JsonObject live(StubServer s) {
        return (JsonObject) s.state.get("tamago.live");
    }

    private static boolean authorized(StubServer s, HttpExchange ex) throws IOException {
        if (("Bearer " + s.state.get("tamago.refresh")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        StubServer.reply(ex, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }
}
