/*
 * Reports the start and end of a broadcast to a remote live portal through Volley.
 * startChannelSubscribe and endChannelSubscribe copy values from a LiveBroadcastInfo and the
 * matching YouTubeStreamStore config into a LiveStartInfo or LiveStopInfo, which is turned into a
 * JSON body and posted without waiting for the result. Posting a start stores the video id in
 * LiveFeedPrefs as the selected live id, and any stop response or error clears it to "".
 * recoverForceStoppedLive sends a stop for an id that is still stored.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.live;

import android.text.TextUtils;

import appstacks.message.R;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeStreamStore;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamHelper {
    public static void startChannelSubscribe(LiveBroadcastInfo broadcastDetail, YoutubeReport.ReportListener reportListener) {
        // Nothing is reported or posted unless isUnlisted() returns true.
        if (!broadcastDetail.isUnlisted()) return;

        LiveStartInfo liveInfo = new LiveStartInfo();
        liveInfo.videoId = broadcastDetail.getCategory();
        liveInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        liveInfo.videoUrl = broadcastDetail.getVideoUrl();
        liveInfo.videoTitle = broadcastDetail.getTitle();
        liveInfo.videoThumbUrl = broadcastDetail.getThumbnailUrl();
        liveInfo.channelId = broadcastDetail.getPrivacy();
        liveInfo.liveChatId = broadcastDetail.getTags();
        liveInfo.liveEmbed = broadcastDetail.isEnabled();
        liveInfo.gameId = broadcastDetail.getGameId();
        // The report goes out before the config lookup, so it is sent even when no channel config
        // exists.
        if (reportListener != null)
            reportListener.onReport("list", "channels", "submitChannelSubStateStart");

        YouTubeStreamStore.StreamConfig channelInfo = YouTubeStreamStore.getStreamConfig(liveInfo.channelId);
        // Without a config, the name, avatar, subscribe count and hide flag keep their defaults
        // (null, 0, false) and the start is still posted.
        if (channelInfo != null) {
            liveInfo.channelName = channelInfo.streamName;
            liveInfo.channelAvatarUrl = channelInfo.key;
            liveInfo.subscribeCount = channelInfo.startedAt;
            liveInfo.subscribeHide = channelInfo.isPublic;
        }

        LiveStreamHelper.postLiveStart(liveInfo);
    }

    public static void endChannelSubscribe(LiveBroadcastInfo broadcastDetail, int liveWatcher, YoutubeReport.ReportListener reportListener) {
        if (!broadcastDetail.isUnlisted()) return;

        LiveStopInfo liveInfo = new LiveStopInfo();
        liveInfo.videoId = broadcastDetail.getCategory();
        liveInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        // This path sends viewCount as 0.
        liveInfo.viewCount = 0;
        liveInfo.liveWatcher = liveWatcher;

        if (reportListener != null)
            reportListener.onReport("list", "channels", "submitChannelSubStateEnd");

        // The config is looked up by getPrivacy(), the same value the start path stores as
        // channelId.
        YouTubeStreamStore.StreamConfig channelInfo = YouTubeStreamStore.getStreamConfig(broadcastDetail.getPrivacy());
        // Returning here posts no stop, so the selected live id saved at start stays in
        // LiveFeedPrefs, where recoverForceStoppedLive can later pick it up.
        if (channelInfo == null) {
            return;
        }

        liveInfo.subscribeCount = channelInfo.startedAt;
        liveInfo.subscribeHide = channelInfo.isPublic;

        LiveStreamHelper.postLiveStop(liveInfo);
    }

    private static void postLiveStart(LiveStartInfo startInfo) {
        JSONObject reqObj = buildStartPayload(startInfo);
        // If the body could not be built, nothing is sent and the selected live id is left as it
        // was.
        if (reqObj == null) {
            return;
        }
        // The id is stored before the request is queued, so it stays set even if the start fails;
        // only a stop response or error clears it.
        LiveFeedPrefs.getInstance(DuRecorderApplication.getAppContext()).setSelectedLiveId(startInfo.videoId);
        Map<String, String> extraP = new HashMap<>(2);
        extraP.put("lang", startInfo.locale);
        // lang is always sent, and liveNotEmbed=1 is added only when embedding is off, so an
        // embedded live sends lang alone.
        if (!startInfo.liveEmbed) {
            extraP.put("liveNotEmbed", "1");
        }
        String startUrl = UrlBuilder.buildUrl("/v2/",
                "lvportal/start.do", extraP);
        if (DebugConfig.DEBUG) {
            Logger.log("livfosh", "url:" + startUrl);
            Logger.log("livfosh", "requestJson:" + reqObj);
        }

        JsonObjectRequest request = new JsonObjectRequest(startUrl, reqObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (DebugConfig.DEBUG) {
                    Logger.log("livfosh", "response" + response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (DebugConfig.DEBUG) {
                    Logger.log("livfosh", "error" + error);
                }
            }
        });
        request.setShouldCache(false);
        // The timeout starts at 20 s with up to 3 retries, and Volley adds twice the current
        // timeout on each retry: 20 s, 60 s, 180 s and 540 s across four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * 20, 3, 2f));
        RequestQueues.add(request);
    }

    private static JSONObject buildStartPayload(LiveStartInfo startInfo) {
        JSONObject obj = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset strings such as channelName are
            // left out of the body rather than sent as null.
            obj.put("locale", startInfo.locale);
            obj.put("platform", startInfo.platform);
            obj.put("videoId", startInfo.videoId);
            obj.put("videoUrl", startInfo.videoUrl);
            obj.put("videoTitle", startInfo.videoTitle);
            obj.put("videoThumbUrl", startInfo.videoThumbUrl);
            obj.put("channelId", startInfo.channelId);
            obj.put("channelName", startInfo.channelName);
            obj.put("channelAvatarUrl", startInfo.channelAvatarUrl);
            obj.put("subscribeCount", startInfo.subscribeCount);
            // Booleans are sent as 1 or 0.
            obj.put("subscribeHide", startInfo.subscribeHide ? 1 : 0);
            obj.put("liveChatId", startInfo.liveChatId);
            obj.put("liveEmbed", startInfo.liveEmbed ? 1 : 0);
            obj.put("gameId", startInfo.gameId);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    private static void postLiveStop(LiveStopInfo stopInfo) {
        if (stopInfo == null)
            return;
        JSONObject reqObj = buildStopPayload(stopInfo);
        if (reqObj == null)
            return;
        Map<String, String> extraP = new HashMap<>(2);
        // The locale goes only into the lang query parameter, because the stop body has no locale
        // field.
        extraP.put("lang", stopInfo.locale);
        String stopUrl = UrlBuilder.buildUrl("/v2/",
                "lvportal/stop.do", extraP);
        JsonObjectRequest request = new JsonObjectRequest(stopUrl, reqObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The id is cleared on success and on error alike, so recoverForceStoppedLive will
                // not resend a stop that the portal rejected or never received.
                LiveFeedPrefs.getInstance(DuRecorderApplication.getAppContext()).setSelectedLiveId("");
                if (DebugConfig.DEBUG) {
                    Logger.log("livfosh", "response" + response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LiveFeedPrefs.getInstance(DuRecorderApplication.getAppContext()).setSelectedLiveId("");
                if (DebugConfig.DEBUG) {
                    Logger.log("livfosh", "error" + error);
                }
            }
        });
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * 20, 3, 2f));
        RequestQueues.add(request);
    }

    public static void recoverForceStoppedLive() {
        String selectedLiveId = LiveFeedPrefs.getInstance(DuRecorderApplication.getAppContext()).getSelectedLiveId();
        // Returns early when no id is stored or a live is active, so a session that is still
        // running gets no stop.
        if (TextUtils.isEmpty(selectedLiveId) || AppConfig.liveActive)
            return;
        // This log line runs without the DebugConfig.DEBUG check used elsewhere.
        Logger.log("livfosh", "recoverFromForceStop:" + selectedLiveId);

        // Only videoId and locale are set, so the body carries platform 1 and zeros for viewCount,
        // liveWatcher, subscribeCount and subscribeHide.
        LiveStopInfo stopInfo = new LiveStopInfo();
        stopInfo.videoId = selectedLiveId;
        stopInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        LiveStreamHelper.postLiveStop(stopInfo);
    }

    private static JSONObject buildStopPayload(LiveStopInfo stopInfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("platform", stopInfo.platform);
            obj.put("videoId", stopInfo.videoId);
            obj.put("viewCount", stopInfo.viewCount);
            obj.put("liveWatcher", stopInfo.liveWatcher);
            obj.put("subscribeCount", stopInfo.subscribeCount);
            obj.put("subscribeHide", stopInfo.subscribeHide ? 1 : 0);
            // The object is returned from inside the try; a JSONException yields null and
            // postLiveStop sends nothing.
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
