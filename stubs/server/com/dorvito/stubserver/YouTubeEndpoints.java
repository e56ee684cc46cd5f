/* Stand-in for the YouTube Data API v3 (live broadcasts, streams, chat, viewers). */
package com.dorvito.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3 (not Google's service): the signed-in user's channel with
 * its persistent live broadcast, the stream bound to it, its live chat and its viewer count, kept in
 * memory under {@code s.state}. An update of the broadcast is stored and read back by the next list;
 * a sent chat message is listed to the next poll. Answers carry the field names of the app's own
 * entity model (com.dorvito.capturefree.recorder.api.live.youtube.model.entity), which is what the
 * app reads: a chat item's text is snippet.publishedAt, its author status.privacyStatus; a chat
 * page's polling interval is totalResults; a broadcast's status answer is the status object itself.
 * The stream's ingestion address is state "youtube.ingestion" (a test points it at its RtmpServer);
 * moderators added to the chat are kept as "youtube.moderators". A bearer token in state
 * "youtube.expired" is refused with 401 "Invalid Credentials". The Google account's channel
 * (AccountEndpoints) is "youtube.channel"; a chat message is posted as the account that the
 * sign-in stand-in issued the token to, and an unknown token is refused. The broadcast is also
 * the one video that "videos" lists.
 */
public class YouTubeEndpoints {
    private static final String BASE = "/youtube/v3/";
    private static final Gson GSON = new Gson();

    public static void register(StubServer s) {
        JsonObject broadcast = GSON.fromJson("{id:'bc1',"
                + "snippet:{title:'',description:'',channelId:'UC1',liveChatId:'chat1'},"
                + "status:{privacyStatus:'public',lifeCycleStatus:'ready'},"
                + "contentDetails:{boundStreamId:'st1',enableEmbed:true}}", JsonObject.class);
        s.state.put("youtube.broadcast", broadcast);
        s.state.put("youtube.channel", GSON.fromJson("{id:'" + AccountEndpoints.CHANNEL_ID + "',snippet:{title:'"
                + AccountEndpoints.CHANNEL_TITLE + "',description:'',thumbnails:{mediumThumbnail:{url:'" + s.url()
                + "/youtube/avatar.png'}}},statistics:{subscriberCount:0,hiddenSubscriberCount:false}}", JsonObject.class));
        s.state.put("youtube.chat", new JsonArray());
        s.state.putIfAbsent("youtube.ingestion", "rtmp://127.0.0.1:1935/live2");
        s.state.putIfAbsent("youtube.viewers", "0");

        on(s, "GET " + BASE + "liveBroadcasts", ex -> {
            Map<String, String> p = StubServer.params(ex);
            if (p.containsKey("id")) {
                ok(ex, broadcast(s).get("id").getAsString().equals(p.get("id"))
                        ? broadcast(s).get("status") : new JsonObject());
            } else {
                JsonObject list = new JsonObject();
                JsonArray items = new JsonArray();
                items.add(broadcast(s));
                list.add("items", items);
                ok(ex, list);
            }
        });
        on(s, "PUT " + BASE + "liveBroadcasts", ex -> {
            JsonObject update = GSON.fromJson(StubServer.body(ex), JsonObject.class);
            JsonObject stored = broadcast(s);
            if (!stored.get("id").equals(update.get("id"))) {
                error(ex, 404, "liveBroadcastNotFound");
                return;
            }
            // the parts named in "part" are replaced; the server keeps the ids it owns
            for (String part : new String[]{"snippet", "status", "contentDetails"}) {
                if (update.has(part)) {
                    JsonObject value = update.getAsJsonObject(part);
                    if (part.equals("snippet")) {
                        value.add("channelId", stored.getAsJsonObject("snippet").get("channelId"));
                        value.add("liveChatId", stored.getAsJsonObject("snippet").get("liveChatId"));
                    } else if (part.equals("status")) {
                        value.add("lifeCycleStatus", stored.getAsJsonObject("status").get("lifeCycleStatus"));
                    } else {
                        value.add("boundStreamId", stored.getAsJsonObject("contentDetails").get("boundStreamId"));
                    }
                    stored.add(part, value);
                }
            }
            ok(ex, stored);
        });
        on(s, "POST " + BASE + "liveBroadcasts/transition", ex -> {
            Map<String, String> p = StubServer.params(ex);
            JsonObject status = broadcast(s).getAsJsonObject("status");
            // Any broadcastStatus, even a missing one, is stored as given, with no check of the
            // testing, live and complete order that YouTube enforces; YouTube would also return
            // the whole broadcast resource, not just its status.
            status.addProperty("lifeCycleStatus", p.get("broadcastStatus"));
            ok(ex, status);
        });
        on(s, "GET " + BASE + "liveStreams", ex -> {
            JsonObject list = new JsonObject();
            JsonArray items = new JsonArray();
            if ("st1".equals(StubServer.params(ex).get("id"))) {
                JsonObject info = new JsonObject();
                info.addProperty("ingestionAddress", (String) s.state.get("youtube.ingestion"));
                info.addProperty("streamName", "yt-key-1");
                JsonObject cdn = new JsonObject();
                cdn.add("ingestionInfo", info);
                JsonObject stream = new JsonObject();
                stream.add("cdn", cdn);
                items.add(stream);
            }
            list.add("items", items);
            ok(ex, list);
        });
        on(s, "GET " + BASE + "liveChat/messages", ex -> {
            Map<String, String> p = StubServer.params(ex);
            // The liveChatId parameter is not checked, so every id lists the one chat, whereas
            // YouTube answers liveChatNotFound for an unknown chat.
            JsonArray chat = chat(s);
            int from = p.get("pageToken") == null ? 0 : Integer.parseInt(p.get("pageToken"));
            JsonArray items = new JsonArray();
            synchronized (chat) {
                for (int i = from; i < chat.size(); i++) {
                    items.add(chat.get(i));
                }
            }
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.addProperty("nextPageToken", String.valueOf(from + items.size()));
            page.addProperty("totalResults", 1000);
            JsonObject info = new JsonObject();
            info.addProperty("resultsPerPage", items.size());
            page.add("pageInfo", info);
            ok(ex, page);
        });
        on(s, "POST " + BASE + "liveChat/messages", ex -> {
            JsonObject sent = GSON.fromJson(StubServer.body(ex), JsonObject.class);
            JsonObject snippet = sent.getAsJsonObject("snippet");
            if (!"chat1".equals(snippet.get("liveChatId").getAsString())) {
                error(ex, 404, "liveChatNotFound");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !"google".equals(s.state.get("account:" + auth.replaceFirst("^Bearer ", "")))) {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            String author = channel(s).getAsJsonObject("snippet").get("title").getAsString();
            ok(ex, say(s, author, snippet.getAsJsonObject("textMessageDetails").get("messageText").getAsString()));
        });
        on(s, "POST " + BASE + "liveChat/moderators", ex -> {
            JsonObject moderator = GSON.fromJson(StubServer.body(ex), JsonObject.class);
            if (!"chat1".equals(moderator.getAsJsonObject("snippet").get("liveChatId").getAsString())) {
                error(ex, 404, "liveChatNotFound");
                return;
            }
            JsonArray moderators = (JsonArray) s.state.getOrDefault("youtube.moderators", new JsonArray());
            moderator.addProperty("id", "mod" + (moderators.size() + 1));
            moderators.add(moderator);
            s.state.put("youtube.moderators", moderators);
            ok(ex, moderator);
        });
        on(s, "GET " + BASE + "videos", ex -> {
            String id = StubServer.params(ex).get("id");
            JsonArray items = new JsonArray();
            if (broadcast(s).get("id").getAsString().equals(id)) {
                JsonObject details = new JsonObject();
                details.addProperty("concurrentViewers", (String) s.state.get("youtube.viewers"));
                JsonObject snippet = broadcast(s).getAsJsonObject("snippet").deepCopy();
                snippet.add("thumbnails", GSON.fromJson("{mediumThumbnail:{url:'" + s.url() + "/youtube/vi/" + id
                        + "/mqdefault.jpg'}}", JsonObject.class));
                JsonObject video = new JsonObject();
                video.addProperty("id", id);
                video.add("snippet", snippet);
                video.add("liveStreamingDetails", details);
                items.add(video);
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            ok(ex, list);
        });
        on(s, "GET " + BASE + "channels", ex -> {
            JsonArray items = new JsonArray();
            if (channel(s).get("id").getAsString().equals(StubServer.params(ex).get("id"))) {
                items.add(channel(s));
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            ok(ex, list);
        });
    }

    /**
     * An endpoint of the API. A bearer token that has expired (state "youtube.expired": the tokens
     * that Google no longer takes) is refused with 401 "Invalid Credentials", as Google answers.
     */
    private static void on(StubServer s, String methodAndPath, StubServer.Endpoint endpoint) {
        s.on(methodAndPath, ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Object expired = s.state.get("youtube.expired");
            // Only tokens listed as expired are refused here; a missing or never-issued token
            // passes, except on chat posts. YouTube refuses such tokens on calls that need the
            // user's OAuth consent, such as liveBroadcasts.
            if (auth != null && expired != null && ((java.util.Collection<?>) expired).contains(auth.replaceFirst("^Bearer ", ""))) {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            endpoint.handle(ex);
        });
    }

    /** A chat message from author, as a viewer writes it on YouTube; returns the stored item. */
    public static JsonObject say(StubServer s, String author, String text) {
        JsonArray chat = chat(s);
        synchronized (chat) {
            JsonObject item = new JsonObject();
            String id = "msg" + (chat.size() + 1);
            item.addProperty("id", id);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", text);
            snippet.addProperty("liveChatId", "chat1");
            item.add("snippet", snippet);
            JsonObject status = new JsonObject();
            status.addProperty("privacyStatus", author);
            status.addProperty("uploadStatus", id);
            item.add("status", status);
            chat.add(item);
            return item;
        }
    }

    /** The chat as "author : text" lines, oldest first. */
    public static java.util.List<String> chatLines(StubServer s) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        JsonArray chat = chat(s);
        synchronized (chat) {
            for (JsonElement e : chat) {
                JsonObject item = e.getAsJsonObject();
                lines.add(item.getAsJsonObject("status").get("privacyStatus").getAsString() + " : "
                        + item.getAsJsonObject("snippet").get("publishedAt").getAsString());
            }
        }
        return lines;
    }

    /** The stored persistent broadcast, as the last update left it. */
    public static JsonObject broadcast(StubServer s) {
        return (JsonObject) s.state.get("youtube.broadcast");
    }

    /** The Google account's channel. */
    private static JsonObject channel(StubServer s) {
        return (JsonObject) s.state.get("youtube.channel");
    }

    private static JsonArray chat(StubServer s) {
        return (JsonArray) s.state.get("youtube.chat");
    }

    private static void ok(HttpExchange ex, JsonElement body) throws IOException {
        StubServer.reply(ex, 200, GSON.toJson(body));
    }

    private static void error(HttpExchange ex, int code, String reason) throws IOException {
        StubServer.reply(ex, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + reason
                + "\",\"errors\":[{\"reason\":\"" + reason + "\"}]}}");
    }
}
