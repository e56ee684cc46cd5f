/* Stand-in for the app's own backend in its live areas (multicast relay, chat robot, donations). */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's own backend in its live areas (not the real service): the multicast relay
 * (/live/*: the platforms' RTMP addresses a streamer registers, one relay address to stream to, and
 * the forwarding it starts and stops), the chat robot's settings (/v2/robot/*), kept per session
 * (the "bduss" header), the streamer's donation profile (/user/*), and what the live's goal bar
 * and rank list read: a channel's subscriber count and the donors ranked by what they gave, in
 * {@code s.state}. The relay's address is state "multi.relay" (a test points it at its
 * RtmpServer); the streamer's key is appended to it.
 */
public class LiveEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        s.state.putIfAbsent("multi.relay", "rtmp://127.0.0.1:1935/relay");

        s.on("POST /live/multi/update", ex -> {
            s.state.put("multi.targets." + session(ex), GSON.fromJson(StubServer.body(ex), JsonArray.class));
            ok(ex, new JsonObject());
        });
        s.on("GET /live/url", ex -> {
            JsonObject body = new JsonObject();
            body.addProperty("url", s.state.get("multi.relay") + "/" + session(ex));
            ok(ex, body);
        });
        s.on("POST /live/multi/start", ex -> {
            JsonArray urls = new JsonArray();
            for (JsonElement target : targets(s, ex)) {
                urls.add(target.getAsJsonObject().get("value"));
            }
            s.state.put("multi.forwarding." + session(ex), urls);
            JsonObject body = new JsonObject();
            body.add("urls", urls);
            ok(ex, body);
        });
        s.on("POST /live/multi/stop", ex -> {
            s.state.remove("multi.forwarding." + session(ex));
            ok(ex, new JsonObject());
        });
        s.on("GET /live/multi/status", ex -> {
            JsonArray statuses = new JsonArray();
            Object forwarding = s.state.get("multi.forwarding." + session(ex));
            if (forwarding != null) {
                for (JsonElement url : (JsonArray) forwarding) {
                    JsonObject status = new JsonObject();
                    status.add("forwardUrl", url);
                    status.addProperty("status", 1);
                    statuses.add(status);
                }
            }
            JsonObject body = new JsonObject();
            body.add("statuses", statuses);
            ok(ex, body);
        });

        // Donations to the streamer: whether they are offered here, the allowed minimum amounts
        // (cents), and the profile the streamer edits (donatable, PayPal email, minimum amount).
        s.on("GET /user/checkDonateAvailable", ex -> ok(ex, GSON.fromJson("{config:{enabled:true}}", JsonObject.class)));
        s.on("GET /user/donateScope", ex -> ok(ex, GSON.fromJson("{scope:{minScope:100,maxScope:10000}}", JsonObject.class)));
        s.on("POST /user/update", ex -> {
            java.util.Map<String, String> form = StubServer.params(ex);
            JsonObject info = donation(s);
            if (form.containsKey("donatable")) {
                info.addProperty("accountStatus", Integer.parseInt(form.get("donatable")));
            }
            if (form.containsKey("email")) {
                info.addProperty("email", form.get("email"));
                info.addProperty("donateUrl", s.url() + "/donate/" + info.get("userId").getAsString());
            }
            if (form.containsKey("minRewardAmountFloat")) {
                info.addProperty("minRewardAmount", Long.parseLong(form.get("minRewardAmountFloat")));
            }
            JsonObject body = new JsonObject();
            body.add("info", info);
            ok(ex, body);
        });

        // The goal bar's subscriber count of a channel, and the rank list: each donor's total over
        // the donations of the last leftInterval days, largest first (name and amount as "rate").
        s.on("GET /user/getSubcribeCount", ex -> {
            JsonObject info = new JsonObject();
            info.addProperty("amount", (Integer) s.state.getOrDefault("subscribers." + StubServer.params(ex).get("channelId"), 0));
            JsonObject body = new JsonObject();
            body.add("info", info);
            ok(ex, body);
        });
        s.on("GET /payment/getDonateRank", ex -> {
            long since = System.currentTimeMillis() - Long.parseLong(StubServer.params(ex).get("leftInterval")) * 86_400_000L;
            Map<String, Float> totals = new LinkedHashMap<>();
            for (JsonElement donation : donations(s)) {
                JsonObject d = donation.getAsJsonObject();
                if (d.get("time").getAsLong() >= since) {
                    totals.merge(d.get("name").getAsString(), d.get("amount").getAsFloat(), Float::sum);
                }
            }
            JsonArray methods = new JsonArray();
            totals.entrySet().stream().sorted(Map.Entry.<String, Float>comparingByValue().reversed()).forEach(total -> {
                JsonObject method = new JsonObject();
                method.addProperty("name", total.getKey());
                method.addProperty("rate", total.getValue());
                methods.add(method);
            });
            JsonObject body = new JsonObject();
            body.add("methods", methods);
            ok(ex, body);
        });

        // Stored as the app sends it (RobotSettings: enabled, moderator, reply, timer), answered in
        // the shape it reads (LiveSettingsResponse.settings: live, toggle, flag, interval).
        s.on("GET /v2/robot/getRobotSettings", ex -> {
            JsonObject stored = robot(s, ex);
            JsonObject settings = new JsonObject();
            settings.addProperty("live", stored.has("enabled") && stored.get("enabled").getAsBoolean());
            settings.add("toggle", enabled(stored, "moderator"));
            settings.add("flag", enabled(stored, "reply"));
            JsonObject interval = enabled(stored, "timer");
            interval.addProperty("intervalMillis", stored.has("timer")
                    ? stored.getAsJsonObject("timer").get("interval").getAsLong() : 600000L);
            settings.add("interval", interval);
            JsonObject body = new JsonObject();
            body.add("settings", settings);
            ok(ex, body);
        });
        s.on("POST /v2/robot/updateRobotSettings", ex -> {
            s.state.put("robot." + session(ex), GSON.fromJson(StubServer.body(ex), JsonObject.class));
            ok(ex, new JsonObject());
        });
    }

    /** The streamer's donation profile (the app's PaypalInfo fields), created on first use. */
    public static JsonObject donation(StubServer s) {
        return (JsonObject) s.state.computeIfAbsent("donation", k -> GSON.fromJson("{accountStatus:0,"
                + "accountType:'paypal',email:'',minRewardAmount:100,userId:'UC1',donateUrl:''}", JsonObject.class));
    }

    /** Sets a channel's subscriber count. */
    public static void setSubscribers(StubServer s, String channelId, int count) {
        s.state.put("subscribers." + channelId, count);
    }

    /** Records a donation to the streamer, made now. */
    public static void donate(StubServer s, String name, float amount) {
        JsonObject donation = new JsonObject();
        donation.addProperty("name", name);
        donation.addProperty("amount", amount);
        donation.addProperty("time", System.currentTimeMillis());
        donations(s).add(donation);
    }

    private static JsonArray donations(StubServer s) {
        return (JsonArray) s.state.computeIfAbsent("donations", k -> new JsonArray());
    }

    private static JsonObject enabled(JsonObject stored, String part) {
        JsonObject config = new JsonObject();
        config.addProperty("enabled", stored.has(part) && stored.getAsJsonObject(part).get("enabled").getAsBoolean());
        return config;
    }

    /** The platform addresses the session registered for the relay, as sent. */
    public static JsonArray targets(StubServer s, String session) {
        Object targets = s.state.get("multi.targets." + session);
        return targets == null ? new JsonArray() : (JsonArray) targets;
    }

    /** The session's stored robot settings (the app's RobotSettings fields); empty (off) at first. */
    public static JsonObject robot(StubServer s, String session) {
        return (JsonObject) s.state.computeIfAbsent("robot." + session, k -> new JsonObject());
    }

    private static JsonArray targets(StubServer s, HttpExchange ex) {
        return targets(s, session(ex));
    }

    private static JsonObject robot(StubServer s, HttpExchange ex) {
        return robot(s, session(ex));
    }

    private static String session(HttpExchange ex) {
        String bduss = ex.getRequestHeaders().getFirst("bduss");
        return bduss == null ? "" : bduss;
    }

    private static void ok(HttpExchange ex, JsonObject body) throws IOException {
        body.addProperty("code", 200);
        body.addProperty("message", "ok");
        StubServer.reply(ex, 200, GSON.toJson(body));
    }
}
