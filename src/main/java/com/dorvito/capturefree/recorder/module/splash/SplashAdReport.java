/*
 * Static helpers that each build a Bundle for one splash-ad event and send that same bundle to
 * both Analytics.logBundle and EventLogger under one category. Every bundle puts the ad name in
 * "message" and the type in "value". Download and completion events use an "event" key; show and
 * click events use "page", with "btn" telling an ad tap apart from a skip tap. Download failures
 * add the error text under "cause".
 */
package com.dorvito.capturefree.recorder.module.splash;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class SplashAdReport {

    /**
     * Sent when the download task is built, before it starts, under the "other" category.
     */
    public static void reportDownloadStart(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "splash_ad_download");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportDownloadSuccess(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "splash_ad_download_success");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    public static void reportDownloadFail(String name, String type, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "splash_ad_download_fail");
        bundle.putString("message", name);
        bundle.putString("value", type);
        bundle.putString("cause", message);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * Sent once per launch of the ad activity, right after it is started.
     */
    public static void reportShow(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "splash_ad");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportClick(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "splash_ad");
        bundle.putString("btn", "ad");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Same category as reportClick; only the "btn" value tells a skip apart from a tap on the ad.
     */
    public static void reportSkipClick(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "splash_ad");
        bundle.putString("btn", "skip");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Sent when the image timer fires or the video completes, but not when the user skips or taps
     * the ad.
     */
    public static void reportShowComplete(String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "splash_ad_show_complete");
        bundle.putString("message", name);
        bundle.putString("value", type);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }
}
