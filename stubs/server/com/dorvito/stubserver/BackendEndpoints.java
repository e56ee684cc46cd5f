/* Stand-in for the app's own backend: its config's files, the video feed portal and the ad program. */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's own backend (not the real service): the host of the files that its remote
 * config links to (/files/*, see serveFile); the video feed portal on its API host (labels in state
 * "feed.labels": id, name, seq, status 1 = shown; videos in "feed.videos": id, labelId, author,
 * name, videoUrl, imgUrl, status; /portal/listVideos.do pages them from 1, labelId 0 = all), the
 * promotion contests' pages (/v2/portal/activityPages.do, "promotion:&lt;name&gt;"); and its
 * "earn from ads" program (backend.example /ad/*) for one signed-in account. Program calls need a session (the "bduss" header) that the
 * sign-in stand-in issued (AccountEndpoints keeps each code or token under "account:&lt;value&gt;";
 * the Google session is "ssudb-" + token); any other gets the backend's
 * {"code":401,"message":"bad bduss"}. The program lives in {@code s.state} as JSON objects with the
 * field names of the app's own models, amounts in cents:
 * "ad.sets" the running ad sets (id, type SALE or IMPRESSION, title, keyword, startTime, endTime...);
 * "ad.info:&lt;set id&gt;" the set's ads (source FBE, LOGO, VOV, LIVE_PAUSE or ITEM_DESC_VIDEO,
 * createTime = the ad's id, amount...); "ad.revenue" what each promoted video earned (recordId,
 * title, amount, settled...); "ad.orders" the sale orders (recordId, title, amount, createdAt);
 * "ad.videos" the promoted videos (id, name = the YouTube video id, level = the type), which
 * /ad/modifyAd adds to and /ad/delAdVideo removes from; "ad.withdrawals" what /ad/withdraw records
 * (id = the PayPal account, status 1 = pending, note = a refusal's reason). The balance is the
 * settled revenue and the orders less what was withdrawn; at most "ad.limitTimes" (2) withdrawals,
 * each of at least "ad.minWithdraw" (1000).
 */
public class BackendEndpoints {
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        // The files that the app's remote config links to (the splash ad's image or video).
        s.on("GET /files/*", ex -> serveFile(s, ex, "file:" + ex.getRequestURI().getPath()));
        // The video feed portal on the API host: the labels (tabs), and each label's videos.
        s.state.putIfAbsent("feed.labels", new JsonArray());
        s.state.putIfAbsent("feed.videos", new JsonArray());
        s.on("GET /portal/listAllLabels.do", ex -> StubServer.reply(ex, 200, GSON.toJson(list(s, "feed.labels"))));
        s.on("GET /portal/listVideos.do", ex -> {
            Map<String, String> p = StubServer.params(ex);
            JsonArray videos = new JsonArray();
            for (JsonElement video : list(s, "feed.videos")) {
                if ("0".equals(p.get("labelId")) || video.getAsJsonObject().get("labelId").getAsString().equals(p.get("labelId"))) {
                    videos.add(video);
                }
            }
            Map<String, String> page = new HashMap<>(p);
            page.put("pageNumber", String.valueOf(Integer.parseInt(p.get("pageNumber")) - 1));
            JsonObject body = page(videos, page);
            body.addProperty("success", true);
            body.add("rows", body.remove("items"));
            body.add("totalRows", body.remove("total"));
            StubServer.reply(ex, 200, GSON.toJson(body));
        });
        // The promotion contests' pages on the API host, by name (state "promotion:<name>", the page's JSON).
        s.on("GET /v2/portal/activityPages.do", ex -> {
            Object page = s.state.get("promotion:" + StubServer.params(ex).get("name"));
            StubServer.reply(ex, page == null ? 404 : 200, page == null ? "" : GSON.toJson(page));
        });
        AtomicLong serial = new AtomicLong(100);
        for (String list : new String[]{"ad.sets", "ad.revenue", "ad.orders", "ad.videos", "ad.withdrawals"}) {
            s.state.putIfAbsent(list, new JsonArray());
        }
        s.state.putIfAbsent("ad.limitTimes", 2);
        s.state.putIfAbsent("ad.minWithdraw", 1000L);

        on(s, "GET /ad/getAdSets", (ex, p) -> {
            JsonObject data = new JsonObject();
            data.add("items", list(s, "ad.sets"));
            return answer("data", data);
        });
        on(s, "GET /ad/getAdSetIds", (ex, p) -> {
            JsonArray ids = new JsonArray();
            for (JsonElement set : list(s, "ad.sets")) {
                ids.add(set.getAsJsonObject().get("id").getAsString());
            }
            JsonObject tags = new JsonObject();
            tags.add("items", ids);
            return answer("tags", tags);
        });
        on(s, "GET /ad/getAdInfo", (ex, p) -> {
            Object ads = s.state.get("ad.info:" + p.get("adSetId"));
            JsonObject rewards = new JsonObject();
            rewards.add("rewards", ads == null ? new JsonArray() : (JsonArray) ads);
            return answer("rewardList", rewards);
        });
        on(s, "GET /ad/getRevenue", (ex, p) -> answer("stats", stats(s)));
        on(s, "GET /ad/revenueDetails", (ex, p) -> answer("summary", page(list(s, "ad.revenue"), p)));
        on(s, "GET /ad/orderRevenueDetails", (ex, p) -> answer("data", page(list(s, "ad.orders"), p)));
        on(s, "GET /ad/getAdVideo", (ex, p) -> answer("reward", page(list(s, "ad.videos"), p)));
        on(s, "GET /ad/withdrawHistory", (ex, p) -> answer("records", page(list(s, "ad.withdrawals"), p)));
        on(s, "GET /ad/validityCheck", (ex, p) -> {
            JsonObject listing = new JsonObject();
            listing.addProperty("valid", true);
            listing.add("violatedVideos", new JsonArray());
            return answer("listing", listing);
        });
        on(s, "POST /ad/modifyAd", (ex, p) -> {
            JsonArray videos = list(s, "ad.videos");
            String videoId = p.get("videoId");
            if (set(s, Long.parseLong(p.get("adSetId"))) == null) {
                return failure("this ad is offline");
            }
            for (JsonElement video : videos) {
                if (video.getAsJsonObject().get("name").getAsString().equals(videoId)) {
                    return failure("video exist");
                }
            }
            JsonObject video = new JsonObject();
            video.addProperty("id", serial.incrementAndGet());
            video.addProperty("name", videoId);
            video.addProperty("avatarUrl", "");
            video.addProperty("level", p.get("type"));
            videos.add(video);
            return answer(null, null);
        });
        on(s, "POST /ad/delAdVideo", (ex, p) -> {
            JsonArray videos = list(s, "ad.videos");
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).getAsJsonObject().get("id").getAsString().equals(p.get("adVideoId"))) {
                    videos.remove(i);
                    return answer(null, null);
                }
            }
            return failure("no such video");
        });
        on(s, "POST /ad/withdraw", (ex, p) -> {
            JsonObject stats = stats(s);
            JsonArray withdrawals = list(s, "ad.withdrawals");
            if (withdrawals.size() >= stats.get("limitTimes").getAsInt()) {
                return failure("exceed withdraw time limit");
            }
            long amount = stats.get("availableAmount").getAsLong();
            if (amount < stats.get("minWithdraw").getAsLong()) {
                return failure("balance below the minimum");
            }
            JsonObject record = new JsonObject();
            record.addProperty("id", p.get("paypalAccount"));
            record.addProperty("status", 1);
            record.addProperty("createTime", System.currentTimeMillis());
            record.addProperty("amount", amount);
            withdrawals.add(record);
            return answer(null, null);
        });
    }

    /**
     * Serves the bytes stored under state key from the offset of a "Range: bytes=N-" header (206
     * with Content-Range), as the app's resumable downloads ask, and logs each range served
     * ("path from-to") in state "file.ranges"; 404 when none is stored.
     */
    public static void serveFile(StubServer s, HttpExchange ex, String key) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data = (byte[]) s.state.get(key);
        if (data == null) {
            StubServer.reply(ex, 404, "");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of a "bytes=N-" range is read. An end such as "bytes=0-99" is ignored,
        // and the rest of the file is sent, where an HTTP server that keeps RFC 7233 sends just
        // the bytes asked for. A suffix range such as "bytes=-500" leaves an empty number, so
        // parseInt throws. A start past the end is clamped to the length, where RFC 7233 answers
        // 416.
        int from = range == null || !range.startsWith("bytes=") ? 0
                : Math.min(data.length, Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-'))));
        ((JsonArray) s.state.computeIfAbsent("file.ranges", k -> new JsonArray())).add(path + " " + from + "-" + (data.length - 1));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    /** The account's revenue and balance, in the app's RewardStats fields. */
    private static JsonObject stats(StubServer s) {
        long total = 0;
        long pending = 0;
        for (JsonElement e : list(s, "ad.revenue")) {
            JsonObject revenue = e.getAsJsonObject();
            long amount = revenue.get("amount").getAsLong();
            total += amount;
            if (!revenue.has("settled") || !revenue.get("settled").getAsBoolean()) {
                pending += amount;
            }
        }
        for (JsonElement e : list(s, "ad.orders")) {
            total += e.getAsJsonObject().get("amount").getAsLong();
        }
        long withdrawn = 0;
        String account = "";
        for (JsonElement e : list(s, "ad.withdrawals")) {
            withdrawn += e.getAsJsonObject().get("amount").getAsLong();
            account = e.getAsJsonObject().get("id").getAsString();
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("totalAmount", total);
        stats.addProperty("pendingAmount", pending);
        stats.addProperty("approvedAmount", total - pending);
        stats.addProperty("withdrawnAmount", withdrawn);
        stats.addProperty("availableAmount", total - pending - withdrawn);
        stats.addProperty("count", list(s, "ad.videos").size());
        stats.addProperty("limitTimes", ((Number) s.state.get("ad.limitTimes")).intValue());
        stats.addProperty("account", account);
        stats.addProperty("minWithdraw", ((Number) s.state.get("ad.minWithdraw")).longValue());
        return stats;
    }

    /** Page pageNumber (from 0) of pageSize items, with the total. */
    private static JsonObject page(JsonArray all, Map<String, String> p) {
        int number = Integer.parseInt(p.get("pageNumber"));
        int size = Integer.parseInt(p.get("pageSize"));
        JsonArray items = new JsonArray();
        for (int i = number * size; i < Math.min(all.size(), (number + 1) * size); i++) {
            items.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", all.size());
        return page;
    }

    private static JsonObject set(StubServer s, long id) {
        for (JsonElement set : list(s, "ad.sets")) {
            if (set.getAsJsonObject().get("id").getAsLong() == id) {
                return set.getAsJsonObject();
            }
        }
        return null;
    }

    /** One of the program's lists in state (changes to it are kept). */
    public static JsonArray list(StubServer s, String key) {
        return (JsonArray) s.state.get(key);
    }

    /** Adds a JSON object (written with Gson's lenient syntax) to one of the program's lists. */
    public static void add(StubServer s, String key, String json) {
        list(s, key).add(GSON.fromJson(json, JsonObject.class));
    }

    private interface Handler {
        JsonObject handle(HttpExchange ex, Map<String, String> params) throws IOException;
    }

    /** An endpoint of the signed-in account: answers 401 "bad bduss" to a session the sign-in did not issue. */
    private static void on(StubServer s, String methodAndPath, Handler handler) {
        s.on(methodAndPath, ex -> {
            String bduss = ex.getRequestHeaders().getFirst("bduss");
            JsonObject body = bduss != null && s.state.containsKey("account:" + bduss.replaceFirst("^ssudb-", ""))
                    ? handler.handle(ex, StubServer.params(ex)) : failure(401, "bad bduss");
            StubServer.reply(ex, 200, GSON.toJson(body));
        });
    }

    private static JsonObject answer(String name, JsonObject value) {
        JsonObject body = failure(200, "ok");
        if (name != null) {
            body.add(name, value);
        }
        return body;
    }

    private static JsonObject failure(String message) {
        return failure(400, message);
    }

    private static JsonObject failure(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return body;
    }
}
