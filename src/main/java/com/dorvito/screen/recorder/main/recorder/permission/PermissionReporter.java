/*
 * Sends permission-related analytics events. These cover record details tagged with a cached
 * device string, exception reports, and show, click, fail and success events for the floating
 * window guide, its dialog and the notification permission dialog. Each event is a Bundle keyed by
 * page or event, with a button, a selected or unselected state, a source or a value added where
 * given.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.os.Build;
import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class PermissionReporter {
    /**
     * Built on first use and then reused: model, SDK level and ROM version joined by underscores,
     * so model X on API 28 gives X_28_ followed by the ROM version.
     */
    private static String deviceInfo;


    private static String getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + DeviceRomUtils.getRomVersion();
        }
        return deviceInfo;
    }

    /**
     * The argument becomes the event key and the device string its value.
     */
    public static void reportRecordDetail(String value) {
        Analytics.logKeyValue("record_details", value, getDeviceInfo());
    }

    public static void reportException(String msg, Throwable e) {
        Analytics.reportException(msg, e);
    }

    public static void reportFloatingGuideShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("source", source);

        Analytics.logBundle("show", bundle);
    }

    /**
     * The boolean becomes the state selected or unselected, logged as a click on the guide's
     * enable button.
     */
    public static void reportFloatingGuideEnable(boolean enable, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("btn", "enable");
        bundle.putString("state", enable ?
                "selected" : "unselected");
        bundle.putString("source", source);

        Analytics.logBundle("click", bundle);
    }

    /**
     * Same page as the guide's enable click, but with the button use_noti and no source.
     */
    public static void reportNotiToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("btn", "use_noti");
        bundle.putString("state", enable ?
                "selected" : "unselected");
        Analytics.logBundle("click", bundle);
    }

    /**
     * Fail and success events are keyed by event rather than page.
     */
    public static void reportFloatingGuideFail(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "fail_to_open_floating_window_page");
        bundle.putString("value", value);

        Analytics.logBundle("fail", bundle);
    }

    public static void reportFloatingGuideSuccess(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "floating_window_open_success");
        bundle.putString("source", source);

        Analytics.logBundle("success", bundle);
    }

    public static void reportNotiDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");

        Analytics.logBundle("show", bundle);
    }

    public static void reportNotiDialogEnable(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");
        bundle.putString("btn", "enable");
        bundle.putString("state", enable ?
                "selected" : "unselected");

        Analytics.logBundle("click", bundle);
    }

    /**
     * The close click also carries the state passed in, unlike the floating guide dialog events
     * below, which carry none.
     */
    public static void reportNotiDialogClose(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");
        bundle.putString("btn", "close");
        bundle.putString("state", enable ?
                "selected" : "unselected");
        Analytics.logBundle("click", bundle);
    }

    public static void reportFloatingDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide_dialog");

        Analytics.logBundle("show", bundle);
    }

    /**
     * Only page and button are sent, with no state or source.
     */
    public static void reportFloatingDialogEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide_dialog");
        bundle.putString("btn", "enable");

        Analytics.logBundle("click", bundle);
    }
}
