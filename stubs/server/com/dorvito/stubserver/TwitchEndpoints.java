/* Stand-in for Twitch's Kraken API v5 and its chat rooms. */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for Twitch's Kraken API v5 and its chat rooms (not Twitch's service): one channel owned
 * by the user whose OAuth token is state "twitch.token", with its stream key, the ingest servers,
 * the channel's title and game as the last update set them (read back by the next /channel), its
 * viewer count and its recent chat lines. The ingest address is state "twitch.ingest".
 */
public class TwitchEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        s.state.putIfAbsent("twitch.token", "tw-token");
        s.state.putIfAbsent("twitch.ingest", "rtmp://127.0.0.1:1935/app");
        s.state.putIfAbsent("twitch.viewers", 0);
        JsonObject channel = GSON.fromJson("{_id:'tw1',display_name:'TestTwitch',name:'testtwitch',"
                + "email:'tester@example.com',logo:'',url:'',stream_key:'live_tw1_key',status:'',game:''}", JsonObject.class);
        s.state.put("twitch.channel", channel);
        s.state.put("twitch.chat", new JsonArray());

        s.on("GET /kraken/channel", ex -> {
            if (authorized(s, ex)) {
                ok(ex, channel(s));
            }
        });
        s.on("GET /kraken/ingests", ex -> {
            JsonObject ingest = new JsonObject();
            ingest.addProperty("availability", 1);
            ingest.addProperty("url_template", s.state.get("twitch.ingest") + "/{stream_key}");
            JsonArray ingests = new JsonArray();
            ingests.add(ingest);
            JsonObject body = new JsonObject();
            body.add("ingests", ingests);
            ok(ex, body);
        });
        s.on("PUT /kraken/channels/*", ex -> {
            if (!authorized(s, ex)) {
                return;
            }
            if (!ex.getRequestURI().getPath().endsWith("/" + channel(s).get("_id").getAsString())) {
                StubServer.reply(ex, 404, "{\"error\":\"Not Found\",\"status\":404}");
                return;
            }
            JsonObject update = GSON.fromJson(StubServer.body(ex), JsonObject.class).getAsJsonObject("channel");
            // Every key of the sent channel object is copied onto the stored channel, _id and
            // stream_key included, whereas Twitch's Kraken API updates only status, game, delay
            // and channel_feed_enabled.
            for (String key : update.keySet()) {
                channel(s).add(key, update.get(key));
            }
            ok(ex, channel(s));
        });
        s.on("GET /kraken/streams/*", ex -> {
            // A stream object is always returned, even at zero viewers, whereas Kraken answers
            // with "stream": null for a channel that is not live.
            JsonObject stream = new JsonObject();
            stream.addProperty("viewers", ((Number) s.state.get("twitch.viewers")).intValue());
            JsonObject body = new JsonObject();
            body.add("stream", stream);
            ok(ex, body);
        });
        s.on("GET /tmi/rooms/*", ex -> {
            JsonObject body = new JsonObject();
            body.add("messages", (JsonArray) s.state.get("twitch.chat"));
            ok(ex, body);
        });
    }

    /** The channel as the last update left it. */
    public static JsonObject channel(StubServer s) {
        return (JsonObject) s.state.get("twitch.channel");
    }

    private static boolean authorized(StubServer s, HttpExchange ex) throws IOException {
        if (("OAuth " + s.state.get("twitch.token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        StubServer.reply(ex, 401, "{\"error\":\"Unauthorized\",\"status\":401,\"message\":\"invalid oauth token\"}");
        return false;
    }

    private static void ok(HttpExchange ex, JsonObject body) throws IOException {
        StubServer.reply(ex, 200, GSON.toJson(body));
    }
}
