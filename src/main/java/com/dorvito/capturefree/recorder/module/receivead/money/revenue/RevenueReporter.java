/*
 * Logs click events on the revenue page. Each method builds a bundle with page
 * "receiver_ad_revenue" and a button name (video_tab, orders_tab or add_video). It sends that
 * bundle, under the event name "click", to both Analytics and EventLogger. RevenueActivity reports
 * the tab clicks, and VideoRevenueFragment reports the add-video click.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class RevenueReporter {
    public static void reportVideoTabClick() {
        Bundle data = new Bundle();
        data.putString("page", "receiver_ad_revenue");
        data.putString("btn", "video_tab");
        Analytics.logBundle("click", data);
        EventLogger.getInstance().logEvent("click",data);
    }

    public static void reportOrdersTabClick() {
        Bundle data = new Bundle();
        data.putString("page", "receiver_ad_revenue");
        data.putString("btn", "orders_tab");
        Analytics.logBundle("click", data);
        EventLogger.getInstance().logEvent("click",data);
    }

    public static void reportAddVideoClick() {
        Bundle data = new Bundle();
        data.putString("page", "receiver_ad_revenue");
        data.putString("btn", "add_video");
        Analytics.logBundle("click", data);
        EventLogger.getInstance().logEvent("click",data);
    }
}
