/*
 * Builds analytics bundles for the receiver ad time-show screen and passes each bundle to both
 * Analytics and EventLogger under one event name. Button clicks are logged as "click" with page
 * and btn keys. Download results are logged as "success" or "fail" with an event key instead.
 * Every bundle puts the ad set id under value.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class TimeShowReport {
    /**
     * The message key holds the download URL here and in both download result reports; only the
     * preview report puts an id there.
     */
    public static void reportCopySaleUrlClick(long pAdSetId, String pDownloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_time_show");
        bundle.putString("btn", "copy_sale_url");
        bundle.putLong("value", pAdSetId);
        bundle.putString("message", pDownloadUrl);
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);

    }

    public static void reportDownloadVideoClick(long pAdSetId, String pDownloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_time_show");
        bundle.putString("btn", "download_video");
        bundle.putLong("value", pAdSetId);
        bundle.putString("message", pDownloadUrl);
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportVideoDownloadSuccess(long pAdSetId, String pDownloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_sale_ad_video_download_success");
        bundle.putLong("value", pAdSetId);
        bundle.putString("message", pDownloadUrl);
        Analytics.logEvent("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);

    }

    /**
     * Same bundle as the success report, plus the failure code under cause, logged under the
     * "fail" event name.
     */
    public static void reportVideoDownloadFail(long pAdSetId, String pDownloadUrl, String pCode) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_sale_ad_video_download_fail");
        bundle.putLong("value", pAdSetId);
        bundle.putString("message", pDownloadUrl);
        bundle.putString("cause", pCode);
        Analytics.logEvent("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * Unlike the other click reports, message carries pId rather than a URL.
     */
    public static void reportPreviewVideoClick(long pAdSetId, String pId) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_time_show");
        bundle.putString("btn", "preview_video");
        bundle.putLong("value", pAdSetId);
        bundle.putString("message", pId);
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }
}
