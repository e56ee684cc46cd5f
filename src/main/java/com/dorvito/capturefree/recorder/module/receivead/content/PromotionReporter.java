/*
 * Builds analytics bundles for the promotion content screen and sends each bundle to both
 * Analytics and EventLogger under the same event name. The click reports share the page value and
 * differ in the btn key and in the extra fields they add.
 */
package com.dorvito.capturefree.recorder.module.receivead.content;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class PromotionReporter {

    public static void reportSetContent(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_promotion_content");
        bundle.putString("btn", "ad_set_content");
        bundle.putString("type", content);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Each flag is sent as an int, 1 for true and 0 for false. For example, FBE=true and
     * LIVE=false are logged as FBE=1 and LIVE=0, next to the position under the message key.
     */
    public static void reportSaveSuccess(String position, boolean FBE, boolean LOGE, boolean VOV, boolean LIVE) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "promotion_time_show_save_success");
        bundle.putString("message", position);
        bundle.putInt("FBE", FBE ? 1 : 0);
        bundle.putInt("LOGE", LOGE ? 1 : 0);
        bundle.putInt("VOV", VOV ? 1 : 0);
        bundle.putInt("LIVE", LIVE ? 1 : 0);
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * The content id goes under the value key, the type argument under message and the position
     * argument under type. reportUnselect below uses the same layout with btn set to un_select.
     */
    public static void reportSelect(long contentId, String type, String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_promotion_content");
        bundle.putString("btn", "select");
        bundle.putLong("value", contentId);
        bundle.putString("message", type);
        bundle.putString("type", position);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportUnselect(long contentId, String type, String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_promotion_content");
        bundle.putString("btn", "un_select");
        bundle.putLong("value", contentId);
        bundle.putString("message", type);
        bundle.putString("type", position);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }
}
