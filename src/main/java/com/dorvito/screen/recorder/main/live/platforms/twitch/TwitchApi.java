/*
 * Wraps Twitch HTTP calls as static methods. Each method builds a JsonRequest, sets headers such
 * as the client id and OAuth token, and queues it in LiveRequestQueue under the caller's tag, so
 * the caller can cancel by that tag. Responses arrive in lambdas that log the body, hand it to
 * TwitchResponseParser and report through a callback. Every callback extends ErrorCallback, so
 * Volley failures, and in some methods an empty or unusable parsed result, all go through
 * notifyError; in the second case the VolleyError is null. Methods that act on a channel reject an
 * empty channel id before building anything.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchResponseParser;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.JsonRequest;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchApi {
    // Paths under the Kraken base (BaseUrls.TWITCH) and the chat rooms base (BaseUrls.TWITCH_CHAT),
    // read when each request is built
    private static final String CHANNEL_URL = "/channel";
    private static final String INGESTS_URL = "/ingests";
    private static final String CHANNELS_URL = "/channels";
    private static final String STREAM_URL = "/streams";
    private static final String SEARCH_URL = "/search/games";

    /**
     * Sent via setClientId on every request here except the chat-messages one.
     */
    private static final String TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";

    // HTTP method codes passed to JsonRequest
    private static final int METHOD_GET = 0;
    private static final int METHOD_PUT = 2;

    /**
     * Base of every result callback, so notifyError can take any of them.
     */
    public interface ErrorCallback {
        void onError(int notifyId, VolleyError volleyError);
    }

    public interface UserCallback extends ErrorCallback {
        void onUserInfo(TwitchProfile accountInfo);
    }

    public interface RtmpUrlCallback extends ErrorCallback {
        void onRtmpUrl(String rtmpUrl);
    }

    public interface UpdateCallback extends ErrorCallback {
        void onUpdated();
    }

    public interface ViewerCountCallback extends ErrorCallback {
        void onViewerCount(int viewerCount);
    }

    public interface ChatMessagesCallback extends ErrorCallback {
        void onChatMessagesLoaded(List<ChatMessage> messages);
    }

    public interface SearchGameCallback extends ErrorCallback {
        void onGamesLoaded(List<StreamInfo> streamList);
    }

    /**
     * Fetches the channel of the token's owner. A null parse result is reported as an error with
     * no VolleyError; otherwise onUserInfo gets the profile. Caching is off, so Volley's cache
     * never answers for a different token.
     */
    public static void getUserInfo(String token, final String requestTag, final UserCallback callback) {
        final String url = BaseUrls.TWITCH + CHANNEL_URL;
        JsonRequest request = new JsonRequest(METHOD_GET, url,
                null, response -> {
            Logger.log("twiapi", "obtain user success = " + response.toString());
            TwitchProfile info = TwitchResponseParser.parseUser(response);
            if (info == null) {
                notifyError(callback, null);
                return;
            }
            if (callback != null) {
                callback.onUserInfo(info);
            }
            Logger.log("twiapi", "obtain user = " + info);
        }, error -> {
            Logger.log("twiapi", "obtain user error = " + error.toString());
            notifyError(callback, error);

        });
        // Headers are set before addRequest because the queue may dispatch the request as soon as
        // it is added.
        request.setClientId(TWITCH_CLIENT_ID);
        request.setAuthorization(token);
        request.setShouldCache(false);
        LiveRequestQueue.addRequest(request, requestTag);
    }

    /**
     * Needs no token, only the client id, and keeps Volley's default caching. The parsed ingest
     * URL template is trimmed to a base URL before it reaches the callback.
     */
    public static void getRtmpUrl(final String requestTag, final RtmpUrlCallback callback) {
        final String url = BaseUrls.TWITCH + INGESTS_URL;
        JsonRequest request = new JsonRequest(METHOD_GET, url,
                null, response -> {
            Logger.log("twiapi", "obtain rtmp server success = " + response.toString());
            final String baseUrl = extractRtmpBase(TwitchResponseParser.parseIngestUrl(response));
            // Catches a missing ingest URL, one without the template marker, and one that starts
            // with the marker, which trims to "".
            if (TextUtils.isEmpty(baseUrl)) {
                Logger.log("twiapi", "obtain rtmp server url is null");
                notifyError(callback, null);
            } else {
                if (callback != null) {
                    callback.onRtmpUrl(baseUrl);
                }
            }
        }, error -> {
            Logger.log("twiapi", "obtain rtmp server error = " + error.toString());
            notifyError(callback, error);
        });
        request.setClientId(TWITCH_CLIENT_ID);
        LiveRequestQueue.addRequest(request, requestTag);
    }


    // Cuts the "/{stream_key}" template suffix off an ingest URL
    private static String extractRtmpBase(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final String part = "/{stream_key}";
        // Without the marker the URL is rejected rather than returned whole, so getRtmpUrl reports
        // an error.
        final int index = url.indexOf(part);
        if (index < 0) {
            return null;
        }
        return url.substring(0, index);
    }

    /**
     * Sends a PUT to /channels/{channelId} whose body comes from buildLiveInfoJson. Success
     * ignores the response body and just calls onUpdated. An empty channel id is reported before
     * any request is made.
     */
    public static void updateLiveInformation(String token, String channelId, String title, String gameId, String requestTag, final UpdateCallback callback) {
        if (TextUtils.isEmpty(channelId)) {
            Logger.log("twiapi", "updateLiveInformation, channel id is null..");
            notifyError(callback, null);
            return;
        }
        final String url = BaseUrls.TWITCH + CHANNELS_URL + "/" + channelId;
        Logger.log("twiapi", "updateLiveInformation, url = " + url);
        JSONObject data = buildLiveInfoJson(title, gameId);
        JsonRequest request = new JsonRequest(METHOD_PUT, url,
                data, response -> {
            Logger.log("twiapi", "updateLiveInformation success = " + response.toString());
            if (callback != null) {
                callback.onUpdated();
            }
        }, error -> {
            Logger.log("twiapi", "updateLiveInformation error = " + error.toString());
            notifyError(callback, error);
        });
        request.setClientId(TWITCH_CLIENT_ID);
        request.setAuthorization(token);
        // Marks the PUT body as JSON, the only request here that carries one.
        request.setJsonContentType();
        LiveRequestQueue.addRequest(request, requestTag);
    }

    /**
     * Null or empty values become "", so both keys are always present. Example: title "Speedrun"
     * and an empty gameId give {"channel":{"status":"Speedrun","game":""}}. The game argument is
     * written under the key "game".
     */
    private static JSONObject buildLiveInfoJson(String title, String game) {
        JSONObject dataObj = new JSONObject();
        JSONObject channelObj = new JSONObject();
        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        if (TextUtils.isEmpty(game)) {
            game = "";
        }
        try {
            channelObj.put("status", title);
            channelObj.put("game", game);
            dataObj.put("channel", channelObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("twiapi", "gene Post Json obj = " + dataObj.toString());
        return dataObj;
    }


    /**
     * The parsed count is passed on as it comes, with no error path for a bad body. Caching is off
     * so repeated calls see the current count.
     */
    public static void getViewerCount(String channelId, final String requestTag, final ViewerCountCallback callback) {
        if (TextUtils.isEmpty(channelId)) {
            Logger.log("twiapi", "obtainViewerCounts, channel id is null..");
            notifyError(callback, null);
            return;
        }
        final String url = BaseUrls.TWITCH + STREAM_URL + "/" + channelId;
        JsonRequest request = new JsonRequest(METHOD_GET, url,
                null, response -> {
            Logger.log("twiapi", "obtain viewer count success = " + response.toString());
            final int count = TwitchResponseParser.parseViewerCount(response);
            if (callback != null) {
                callback.onViewerCount(count);
            }
            Logger.log("twiapi", "obtain viewer count = " + count);
        }, error -> {
            Logger.log("twiapi", "obtain viewer count error = " + error.toString());
            notifyError(callback, error);
        });
        request.setClientId(TWITCH_CLIENT_ID);
        request.setShouldCache(false);
        LiveRequestQueue.addRequest(request, requestTag);
    }

    /**
     * Uses BaseUrls.TWITCH_CHAT and sets neither client id nor token. When parsing yields null,
     * neither onChatMessagesLoaded nor onError is called.
     */
    public static void getChatMessages(String channelId, final String requestTag, final ChatMessagesCallback callback) {
        Logger.log("twiapi", "obtainChatMessages------");
        if (TextUtils.isEmpty(channelId)) {
            Logger.log("twiapi", "obtainChatMessages, channel id is null..");
            notifyError(callback, null);
            return;
        }

        // Asks for at most the 50 most recent messages per call.
        final String url = BaseUrls.TWITCH_CHAT + "/" + channelId + "/recent_messages?count=50";
        JsonRequest request = new JsonRequest(METHOD_GET, url,
                null, response -> {
            Logger.log("twiapi", "obtainChatMessages = " + response);
            List<ChatMessage> messages = TwitchResponseParser.parseChatMessages(response);
            if (messages != null) {
                if (callback != null) {
                    callback.onChatMessagesLoaded(messages);
                }
            }
        }, error -> {
            Logger.log("twiapi", "obtainChatMessages error = " + error.toString());
            notifyError(callback, error);
        });
        request.setShouldCache(false);
        LiveRequestQueue.addRequest(request, requestTag);
    }

    /**
     * Only the encoded URL is sent; the raw one is just logged. A null name goes through
     * String.valueOf and is sent as the text "null".
     */
    public static void searchGame(String name, final String requestTag, final SearchGameCallback callback) {
        Logger.log("twiapi", "searchGame------");

        final String originUrl = BaseUrls.TWITCH + SEARCH_URL + "?query=" + name;
        Logger.log("twiapi", "origin url = " + originUrl);
        String url = BaseUrls.TWITCH + SEARCH_URL + "?query=" + encodeQuery(name);
        Logger.log("twiapi", "search url = " + url);

        JsonRequest request = new JsonRequest(METHOD_GET, url,
                null, response -> {
            Logger.log("twiapi", "searchGame = " + response);
            List<StreamInfo> streamList = TwitchResponseParser.parseGameList(response);
            if (streamList != null) {
                if (callback != null) {
                    callback.onGamesLoaded(streamList);
                }
            } else {
                notifyError(callback, null);
            }
        }, error -> {
            Logger.log("twiapi", "searchGame error = " + error.toString());
            notifyError(callback, error);
        });
        request.setShouldCache(false);
        request.setClientId(TWITCH_CLIENT_ID);
        LiveRequestQueue.addRequest(request, requestTag);
    }

    // URL-encodes a query value; spaces become "+"
    private static String encodeQuery(String query) {
        String value = String.valueOf(query);
        try {
            // Example: "Rocket League & Co" encodes to "Rocket+League+%26+Co"; the fallback below
            // only replaces spaces.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.replace(" ", "+");
        }
    }

    /**
     * Single path for reporting failures. volleyError is null when input was rejected before
     * sending or a response arrived but could not be used. The callback may be null; that case is
     * left to TwitchErrorHandler.
     */
    private static void notifyError(ErrorCallback callback, VolleyError volleyError) {
        TwitchErrorHandler.handleError(volleyError, callback);
    }
}
