/*
 * Builds a nested JSON event for the video feed, passes it to IplReportClient, then logs the same
 * JSON under the "fir" tag. The show and click methods share reportAction and differ only in their
 * event_action and action values. reportPlayTime builds the same shape with event_action "other"
 * and adds a duration field.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import com.ipl.iplclient.client.IplReportClient;

public class ReportUtils {
    public static void reportVideoShow(int id) {
        // For example, reportVideoShow(5) sends
        // {"ipl_string":{"mod":"videofeed","event_action":"show","data":{"videoId":5,"action":"videoShow"}}}.
        reportAction(id, "show", "videoShow");
    }

    public static void reportVideoClick(int id) {
        reportAction(id, "click", "videoClick");
    }

    public static void reportShareClick(int id) {
        reportAction(id, "click", "shareClick");
    }

    private static void reportAction(int videoId, String eventAction, String action) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", videoId);
            data.put("action", action);
            JSONObject iplString = new JSONObject();
            iplString.put("mod", "videofeed");
            iplString.put("event_action", eventAction);
            iplString.put("data", data);
            JSONObject json = new JSONObject();
            json.put("ipl_string", iplString);
            IplReportClient.report(json);
            Logger.log("fir", json.toString());
        } catch (JSONException e) {
            Logger.logError("fir", "report reportAction failed", e);
        }
    }

    public static void reportPlayTime(int id, long duration) {
        try {
            JSONObject data = new JSONObject();
            data.put("videoId", id);
            data.put("action", "playTime");
            data.put("duration", duration);
            JSONObject iplString = new JSONObject();
            iplString.put("mod", "videofeed");
            iplString.put("event_action", "other");
            iplString.put("data", data);
            JSONObject json = new JSONObject();
            json.put("ipl_string", iplString);
            IplReportClient.report(json);
            Logger.log("fir", json.toString());
        } catch (JSONException e) {
            Logger.logError("fir", "report reportVideoPlayTime failed", e);
        }
    }
}
