/*
 * Logs YouTube API calls as analytics events in the "other" category. Every event carries the name
 * youtube_api_call, with the operation as message. The convenience methods fix that operation and
 * pass a null page name, except reportListCall and reportTransition.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;

public class YoutubeReport {

    public interface ReportListener {
        void onReport(String message, String value, String platform);
    }

    /**
     * The page name is stored under the "platform" key. Null arguments are put into the Bundle as
     * null values.
     */
    public static void reportApiCall(String message, String value, String source, String pageName) {
        Bundle params = new Bundle();
        params.putString("event", "youtube_api_call");
        params.putString("message", message);
        params.putString("value", value);
        params.putString("source", source);
        params.putString("platform", pageName);
        Analytics.logBundle("other", params);
    }

    /**
     * Logs the same "list" operation as reportListQuery, but with a page name attached.
     */
    public static void reportListCall(String value, String source, String pageName) {
        reportApiCall("list", value, source, pageName);
    }

    public static void reportListQuery(String value, String source) {
        reportApiCall("list", value, source, null);
    }

    public static void reportTransition(String value, String source, String pageName) {
        reportApiCall("transition", value, source, pageName);
    }

    public static void reportSet(String value, String source) {
        reportApiCall("set", value, source, null);
    }

    public static void reportInsert(String value, String source) {
        reportApiCall("insert", value, source, null);
    }

    public static void reportDelete(String value, String source) {
        reportApiCall("delete", value, source, null);
    }
}
