/*
 * Fetches a game list and a paged list of live videos from the server with Volley, turns the JSON
 * arrays into model objects, and reads a banner definition from a local data pipe. Each public
 * fetch builds a URL from a parameter map and queues a JsonArrayRequest carrying RQ_TAG and a
 * shared retry policy. Results come back through a callback interface, either onLoaded with the
 * parsed list or onError with the Volley error. Because every request carries the same tag,
 * cancelRequests drops all pending game and live requests together. Parsing skips array entries
 * that are not JSON objects and fills absent fields with opt* defaults instead of failing.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.content.Context;
import android.text.TextUtils;

import appstacks.message.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.videos.live.model.ChannelInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveFeedBannerInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.main.videos.live.model.RankedItem;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFeedRepository {

    /**
     * Serves both as the log tag and as the Volley request tag, so cancelRequests reaches every
     * request queued here.
     */
    private static final String RQ_TAG = "lmvadgver";

    public static void fetchGameList(GameListCallback callback) {
        // The language is read from the application string resource
        // R.string.Theme_AppCompat_Light_Dialog_Alert and sent as the lang query parameter.
        requestGameList(DuRecorderApplication.getInstance().getString(R.string.Theme_AppCompat_Light_Dialog_Alert), callback);
    }

    private static void requestGameList(String lang, final GameListCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/listGames.do", params);
        Logger.log(RQ_TAG, "url:" + url);
        JsonArrayRequest gameListRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.log(RQ_TAG, "onResponse" + response);
                // With a null callback the response is still logged but not parsed.
                if (callback == null) return;
                parseGames(response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log(RQ_TAG, "cms onErrorResponse : ", error);
                if (callback != null) callback.onError(error);
            }
        });
        // Caching is off so each call reaches the server; the tag and retry policy match the
        // live-list request.
        gameListRequest.setShouldCache(false);
        gameListRequest.setTag(RQ_TAG);
        gameListRequest.setRetryPolicy(createRetryPolicy());
        RequestQueues.add(gameListRequest);
    }

    /**
     * An empty array still produces an empty list delivered through onLoaded. A missing "id" or
     * "order" becomes 0 and a missing string becomes empty through optInt/optString. The "mark"
     * field maps to label and "order" to priority.
     */
    private static void parseGames(JSONArray response, GameListCallback callback) {
        int size = response.length();
        List<RankedItem> games = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = response.optJSONObject(i);
                if (jsonObject != null) {
                    RankedItem item = new RankedItem();
                    item.setId(jsonObject.optInt("id"));
                    item.setName(jsonObject.optString("name"));
                    item.setLabel(jsonObject.optString("mark"));
                    item.setPriority(jsonObject.optInt("order"));
                    games.add(item);
                }
            }
        }
        callback.onLoaded(games);
    }

    /**
     * gameId is sent as text, and pageNumber and pageSize pass through unchanged, so any range
     * rules for paging are enforced by the server.
     */
    public static void fetchLives(final int pageNumber, final int pageSize, final long gameId, final VideoFeedCallback callback) {
        String lang = DuRecorderApplication.getInstance().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        Logger.log(RQ_TAG, "pageNumber = " + pageNumber + "  gameId = " + gameId);
        requestLives(pageNumber, pageSize, gameId, lang, callback);
    }

    private static void requestLives(final int pageNumber, final int pageSize, final long gameId, String lang, final VideoFeedCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);
        params.put("gameId", String.valueOf(gameId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/listLives.do", params);
        Logger.log(RQ_TAG, "url:" + url);
        JsonArrayRequest gameListRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // As with the game list, a null callback means the response is dropped.
                if (callback == null) return;
                parseLives(response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log(RQ_TAG, "video feed onErrorResponse : ", error);
                if (callback != null) callback.onError(error);
            }
        });
        gameListRequest.setShouldCache(false);
        gameListRequest.setTag(RQ_TAG);
        gameListRequest.setRetryPolicy(createRetryPolicy());
        RequestQueues.add(gameListRequest);
    }

    /**
     * Volley's DefaultRetryPolicy grows the timeout by timeout × multiplier on each retry, so the
     * first attempt waits 15 s and the single retry waits 30 s before onError fires.
     */
    private static RetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(15 * 1000, 1, 1.0f);
    }

    /**
     * Cancels every request in the shared queue tagged RQ_TAG, both game and live. Volley skips
     * response delivery for cancelled requests, so their callbacks do not run.
     */
    public static void cancelRequests() {
        RequestQueues.cancelAll(RQ_TAG);
    }

    private static void parseLives(JSONArray response, VideoFeedCallback callback) {
        List<LiveVideoInfo> videos = new ArrayList<>();
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.optJSONObject(i);
            if (jsonObject != null) {
                LiveVideoInfo videoInfo = new LiveVideoInfo();
                // Every entry parsed here gets type 1.
                videoInfo.type = 1;
                videoInfo.platform = jsonObject.optInt("platform");
                videoInfo.videoId = jsonObject.optString("videoId");
                videoInfo.videoTitle = jsonObject.optString("videoTitle");
                videoInfo.videoThumbnails = jsonObject.optString("videoThumbUrl");
                // "living" and "subscribeHide" arrive as integers where any non-zero value counts
                // as true, and an absent field counts as false.
                videoInfo.isLiving = jsonObject.optInt("living", 0) != 0;
                // channel
                ChannelInfo channelInfo = new ChannelInfo();
                // The channel and game fields sit flat in the same JSON object as the video
                // fields.
                channelInfo.id = jsonObject.optString("channelId");
                channelInfo.name = jsonObject.optString("channelName");
                channelInfo.avatarUrl = jsonObject.optString("channelAvatarUrl");
                channelInfo.desc = jsonObject.optString("channelDesc");
                channelInfo.userIdentity = jsonObject.optInt("userIdentity");
                channelInfo.subscribeCount = jsonObject.optLong("subscribeCount");
                channelInfo.subscribeHide = jsonObject.optInt("subscribeHide", 0) != 0;
                // game
                channelInfo.gameId = jsonObject.optInt("gameId");
                channelInfo.gameName = jsonObject.optString("gameName");

                videoInfo.channel = channelInfo;
                // The "liveChatId" value is carried in the generic extra field.
                videoInfo.extra = jsonObject.optString("liveChatId");

                Logger.log(RQ_TAG, "video info = " + videoInfo.toString());
                videos.add(videoInfo);
            }
        }

        callback.onLoaded(videos);
    }

    public interface GameListCallback {
        void onError(VolleyError error);

        void onLoaded(List<RankedItem> games);
    }

    public interface VideoFeedCallback {
        void onError(VolleyError error);

        void onLoaded(List<LiveVideoInfo> feedInfoList);
    }

    /**
     * Returns null if data pipe entry 24 is empty, if its text is not valid JSON, if "action" or
     * "thumbUrl" is missing (getString throws JSONException, which is caught), or if the action
     * URL cannot be routed. "name" and "installAppid" are optional and default to empty strings.
     */
    public static LiveFeedBannerInfo loadBanner(Context context) {
        String data = DataPipeProvider.getInstance(context).getPipeId(24);
        Logger.log(RQ_TAG, "live feed banner data pipe:" + data);
        if (TextUtils.isEmpty(data)) return null;
        try {
            JSONObject json = new JSONObject(data);
            String actionUrl = json.getString("action");
            // A banner is built only when the router accepts the action URL, because that URL
            // becomes the banner's jump target.
            if (RouteManager.getInstance().canRoute(actionUrl)) {
                LiveFeedBannerInfo bannerInfo = new LiveFeedBannerInfo();
                bannerInfo.name = json.optString("name");
                bannerInfo.thumbUrl = json.getString("thumbUrl");
                bannerInfo.jumpUrl = actionUrl;
                bannerInfo.installApp = json.optString("installAppid");
                return bannerInfo;
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

}
