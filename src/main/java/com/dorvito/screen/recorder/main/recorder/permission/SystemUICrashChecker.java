/*
 * Detects a screen capture prompt that seems to fail soon after it starts on API 23 and above.
 * markStart records the time. checkCrash runs later from an activity, and if no projection exists
 * and less than 3 s have passed, it logs the elapsed time. Under 0.8 s it also starts the
 * permission guide and flags a crash. resolveCrash logs once when a flagged crash is later
 * cleared.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class SystemUICrashChecker {
    /**
     * Static state: markStart arms crashPending, a check run without a projection disarms it, and
     * resolveCrash clears crashDetected.
     */
    private static long startTime;
    private static boolean crashPending;
    private static boolean crashDetected;

    public static void markStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.debug("SystemUICrashWhenStartRecordingChecker", "save start time");
            startTime = System.currentTimeMillis();
            crashPending = true;
        }
    }

    public static void checkCrash(Activity activity) {
        if (crashPending) {
            // no projection obtained yet: measure the time since markStart()
            if (!ScreenRecordPermission.hasProjection()) {
                long costTime = System.currentTimeMillis() - startTime;
                // Example: 500 ms logs the event and opens the guide, 1500 ms only logs it, and
                // 4000 ms does neither; all three disarm the check.
                if (costTime < 3000) {

                    String value = com.dianxinos.DXStatService.a.a_2.l(activity) + "_"
                            + com.dianxinos.DXStatService.a.a_2.k(activity) + "_" + costTime;
                    Analytics.logTimed("record_details",
                            "system_ui_crash_when_start_recording",
                            value, costTime);

                    if (costTime < 800) {
                        gotoPermission(activity, true, false);
                        crashDetected = true;
                    }
                }
                crashPending = false;
            }
        }
    }

    public static void resolveCrash() {
        if (crashDetected) {
            crashDetected = false;
            Analytics.logKeyValue("record_details", "system_ui_crash_resolved", null);
        }
    }

    public static boolean hasScreenPermission(Context context) {
        return PermissionGuideProvider.getCurrentGuide().isPermissionGranted(context);
    }

    /**
     * Acts only when the current guide reports a type above 0 and needDelay is true, and then
     * starts SystemUIAlertDialogActivity after 400 ms. A guide that throws counts as unsupported,
     * and the analytics event is logged in every case.
     */
    public static void gotoPermission(final Activity activity, boolean needDelay, final boolean fromClick) {
        Analytics.logKeyValue("record_details",
                "system_ui_crash_goto_perm", fromClick ? "click" : "auto");
        boolean supported = false;
        try {
            supported = PermissionGuideProvider.getCurrentGuide().getGuideType(activity) > 0;
        } catch (Exception e) {
        }

        if (supported && needDelay) {
            ThreadUtils.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, SystemUIAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }, 400);
        }
    }
}
