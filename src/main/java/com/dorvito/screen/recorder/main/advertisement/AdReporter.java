/*
 * Builds an analytics Bundle for each ad event and logs it through Analytics. Shows, clicks and
 * failures of platform ads, and shows from a source, are also sent to EventLogger; request, fill
 * and inner-ad events go to Analytics only. Request and fill share the "other" event name and
 * differ only in the source under the "event" key.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class AdReporter {
    public static void reportAdRequest(String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportADRequest");
        Bundle bundle = new Bundle();
        bundle.putString("event", source);
        com.dorvito.screen.recorder.report.Analytics.logBundle("other", bundle);
    }

    public static void reportAdFill(String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportADFill");
        Bundle bundle = new Bundle();
        bundle.putString("event", source);
        com.dorvito.screen.recorder.report.Analytics.logBundle("other", bundle);
    }

    /**
     * The source goes under "page" here, unlike request and fill, which use "event".
     */
    public static void reportAdShow(String adPlatform, String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportADShow");
        Bundle bundle = new Bundle();
        bundle.putString("page", source);
        bundle.putString("platform", adPlatform);
        com.dorvito.screen.recorder.report.Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportAdClick(String adPlatform, String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportADClick");
        Bundle bundle = new Bundle();
        bundle.putString("page", source);
        // The "btn" value "ad" separates these clicks from inner-ad clicks, which use "inner_ad"
        // under the same event name.
        bundle.putString("btn", "ad");
        bundle.putString("platform", adPlatform);
        com.dorvito.screen.recorder.report.Analytics.logBundle("click", bundle);
        // 点击也上报
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportAdFail(String adPlatform, String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportADFail");
        Bundle bundle = new Bundle();
        bundle.putString("event", source);
        // Here the platform goes under "cause", not "platform".
        bundle.putString("cause", adPlatform);
        com.dorvito.screen.recorder.report.Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * Inner-ad events carry no platform and are not sent to EventLogger.
     */
    public static void reportInnerAdShow(String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportInnerADShow");
        Bundle bundle = new Bundle();
        bundle.putString("page", source);
        com.dorvito.screen.recorder.report.Analytics.logBundle("show", bundle);
    }

    public static void reportInnerAdClick(String source) {
        com.dorvito.screen.recorder.utils.Logger.debug("AdReport", "reportInnerADClick");
        Bundle bundle = new Bundle();
        bundle.putString("page", source);
        bundle.putString("btn", "inner_ad");
        com.dorvito.screen.recorder.report.Analytics.logBundle("click", bundle);
    }

    public static void reportAdShowFromSource(String adPlatform, String source) {
        Bundle bundle = new Bundle();
        // Here the first argument goes under "page", and source is added only when it is non-null.
        bundle.putString("page", adPlatform);
        if (source != null) {
            bundle.putString("source", source);
        }
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }
}
