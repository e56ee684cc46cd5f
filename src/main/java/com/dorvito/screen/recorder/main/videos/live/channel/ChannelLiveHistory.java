/*
 * Fetches one page of a channel's live-video history from the server and turns the JSON reply into
 * LiveVideoInfo objects. loadHistory reads a string resource to use as the lang parameter.
 * requestHistory builds the URL and queues a Volley request tagged "chmng". The reply then goes
 * through parseChannelHistory, which builds one ChannelInfo, and on into parseVideos. Results and
 * errors reach the caller only through LiveHistoryCallback, and cancelRequests drops queued
 * requests carrying that tag before they deliver.
 */
package com.dorvito.screen.recorder.main.videos.live.channel;

import appstacks.message.R;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.videos.live.model.ChannelInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelLiveHistory {

    public static void cancelRequests() {
        RequestQueues.cancelAll("chmng");
    }

    /**
     * Page number and size are passed through unchecked as query parameters, so the server decides
     * what zero or negative values mean.
     */
    public static void loadHistory(int pageNumber, int pageSize, String channelId, LiveHistoryCallback callback) {
        // The value of this resource, chosen by Android's usual locale resource lookup, is what
        // the server receives as lang.
        String lang = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        Logger.log("chmng", "pageNumber = " + pageNumber + "  channelId = " + channelId);
        requestHistory(pageNumber, pageSize, channelId, lang, callback);
    }

    private static void requestHistory(int pageNumber, int pageSize, String channelId, String lang, final LiveHistoryCallback callback) {
        java.util.Map<String, String> params = new HashMap<String, String>();
        params.put("lang", lang);
        // channelId goes through String.valueOf, so a null id is sent as the text "null" rather
        // than being left out.
        params.put("channelId", String.valueOf(channelId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/liveHistory.do", params);
        Logger.log("chmng", "url:" + url);

        // Construct a request, set a tag, then execute
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // With a null callback the request still runs, but the reply is neither parsed nor
                // delivered.
                if (callback != null) {
                    // May be null, because parseChannelHistory returns null for missing channel
                    // fields or an empty list, so onSuccess must handle a null list.
                    List<LiveVideoInfo> videoInfos = parseChannelHistory(response);
                    callback.onSuccess(videoInfos);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });

        request.setShouldCache(false);
        request.setTag("chmng");
        request.setRetryPolicy(defaultRetryPolicy());
        RequestQueues.add(request);
    }

    /**
     * Under Volley's DefaultRetryPolicy this allows one retry after the first attempt. The timeout
     * starts at 15000 ms and grows by itself times the multiplier, so the retry waits up to 30000
     * ms.
     */
    private static RetryPolicy defaultRetryPolicy() {
        int initialTimeout = 15 * 1000;
        int retryMaxNumAttempt = 1;
        float backoffMultiplier = 1f;
        return new DefaultRetryPolicy(initialTimeout, retryMaxNumAttempt, backoffMultiplier);
    }

    /**
     * The three channel fields are required: getString throws if one is missing, and the whole
     * page becomes null. The other fields use opt defaults; for example, a missing subscribeHide
     * reads as 0, so subscribeHide is false.
     */
    private static List<LiveVideoInfo> parseChannelHistory(JSONObject response) {
        ChannelInfo channelInfo = new ChannelInfo();
        try {
            channelInfo.id = response.getString("channelId");
            channelInfo.name = response.getString("channelName");
            channelInfo.avatarUrl = response.getString("channelAvatarUrl");
        } catch (JSONException e) {
            return null;
        }
        channelInfo.subscribeHide = response.optInt("subscribeHide") == 1;
        channelInfo.subscribeCount = response.optInt("subscribeCount");
        channelInfo.gameId = response.optInt("gameId");
        channelInfo.gameName = response.optString("gameName");
        channelInfo.userIdentity = response.optInt("userIdentity");

        JSONArray jsonArray =response.optJSONArray("list");
        // A missing or empty list also yields null rather than an empty list.
        if (jsonArray != null && jsonArray.length() > 0) {
            return parseVideos(channelInfo, jsonArray);
        }
        return null;
    }

    /**
     * Every video shares the same ChannelInfo instance, so a change made through one item shows in
     * all of them. Array entries that are not objects are skipped, so the result can be shorter
     * than the array.
     */
    private static List<LiveVideoInfo> parseVideos(ChannelInfo channelInfo, JSONArray jsonArray) {
        List<LiveVideoInfo> videoInfos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                LiveVideoInfo liveVideoInfo = new LiveVideoInfo();
                liveVideoInfo.type = 1;
                liveVideoInfo.platform = jsonObject.optInt("platform");
                liveVideoInfo.videoId = jsonObject.optString("videoId");
                liveVideoInfo.videoTitle = jsonObject.optString("videoTitle");
                liveVideoInfo.videoThumbnails = jsonObject.optString("videoThumbUrl");
                // Any non-zero value counts as live (for example 2), and an absent field counts as
                // not live.
                liveVideoInfo.isLiving = jsonObject.optInt("living", 0) != 0;
                liveVideoInfo.channel = channelInfo;
                liveVideoInfo.extra = jsonObject.optString("liveChatId");
                videoInfos.add(liveVideoInfo);
            }
        }
        return videoInfos;
    }

    public interface LiveHistoryCallback {
        void onSuccess(List<LiveVideoInfo> livelist);

        void onError(VolleyError volleyError);
    }
}
