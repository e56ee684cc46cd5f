/*
 * Builds live-feed analytics events as nested JSON and passes each one to IplReportClient.report.
 * Show events are sent once per video id for the life of the process, tracked in a static set that
 * is created on first use. Click and duration events are sent on every call. Each event puts a
 * data object (videoId, then channelId or duration, then an action code) inside a message tagged
 * with mod "livefeed" and the event name, and wraps that message under "ipl_string". If building
 * the JSON throws a JSONException, the event is dropped without notice.
 */
package com.dorvito.screen.recorder.main.videos.live.analytics;

import com.ipl.iplclient.client.IplReportClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveFeedReporter {

    // Videos whose show event has already been reported in this process.
    private static Set<String> shownKeys;

    /**
     * Only the first call for a given videoId sends anything; later calls return before building
     * JSON, whatever channelId they pass.
     */
    public static void reportShow(String videoId, String channelId) {
        if (shownKeys == null) {
            shownKeys = new HashSet<>();
        }
        
        // The dedup key is the video id alone, so channelId plays no part in deciding whether a
        // show was already reported.
        String key = videoId;
        if (shownKeys.contains(key)) {
            return;
        }
        
        shownKeys.add(key);
        sendEvent("show", 1, videoId, channelId);
    }

    public static void reportClickTypeTwo(String videoId, String channelId) {
        sendEvent("click", 2, videoId, channelId);
    }

    public static void reportClickTypeThree(String videoId, String channelId) {
        sendEvent("click", 3, videoId, channelId);
    }

    /**
     * Shares the "show" event name with reportShow but carries action 4 and a "duration" field
     * instead of channelId, and is never deduplicated.
     */
    public static void reportShowDuration(String videoId, long durationMs) {
        sendEventWithDuration("show", 4, videoId, durationMs);
    }

    /**
     * Payload shape: {"ipl_string": {"mod": "livefeed", "event_action": event, "data": {"videoId",
     * "channelId", "action"}}}.
     */
    private static void sendEvent(String event, int action, String videoId, String channelId) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", videoId);
            data.put("channelId", channelId);
            data.put("action", action);

            JSONObject message = new JSONObject();
            message.put("mod", "livefeed");
            message.put("event_action", event);
            message.put("data", data);

            JSONObject reportData = new JSONObject();
            reportData.put("ipl_string", message);

            IplReportClient.report(reportData);
        } catch (JSONException e) {
        }
    }

    /**
     * Same envelope as sendEvent, but the data object holds "duration" in place of "channelId".
     */
    private static void sendEventWithDuration(String event, int action, String videoId, long duration) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", videoId);
            data.put("duration", duration);
            data.put("action", action);

            JSONObject message = new JSONObject();
            message.put("mod", "livefeed");
            message.put("event_action", event);
            message.put("data", data);

            JSONObject reportData = new JSONObject();
            reportData.put("ipl_string", message);

            IplReportClient.report(reportData);
        } catch (JSONException e) {
        }
    }
}
