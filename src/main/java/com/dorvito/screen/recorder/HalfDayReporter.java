/*
 * Sends a batch of analytics events about the app's state and settings, at most once every 11 h 48
 * min. report() hands one shared Runnable to a single-thread executor. On that worker thread the
 * Runnable checks and updates a stored timestamp in AppPreferences, then calls each report step in
 * a fixed order. Most steps read one setting and pass a category, key and value string to
 * Analytics through sendReport. The alive, sign and installer steps go to EventReporter instead. A
 * few steps keep their own stored timestamps and skip sending when TimeUtil.isSameDay says that
 * time and now fall on the same day.
 */
package com.dorvito.screen.recorder;

import android.content.Context;

import com.dianxinos.library.notify.util.PackageInfoUtils;
import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.pasta.EventReporter;
import com.dorvito.screen.recorder.utils.DeviceIdentity;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;
import com.dorvito.screen.recorder.utils.UsageAccessUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HalfDayReporter {

    /**
     * 86,400,000 ms. It is used both for the half-day throttle and to turn elapsed milliseconds
     * into whole days in reportAliveDays.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * 43,200,000 − 720,000 = 42,480,000 ms, which is 11 h 48 min. This is the minimum gap between
     * two full runs of reportTask.
     */
    private static final long DELAY = ONE_DAY / 2 - 12 * 60 * 1000L;

    /**
     * With one worker thread, queued runs execute one after another, so the read-then-write of the
     * stored run time cannot interleave between two runs.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private static Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // If no application context is available yet, the run ends without touching the stored
            // time, so the next report() call tries again.
            Context context = DuRecorderApplication.getAppContext();
            if (context == null) {
                return;
            }

            long lastTime = AppPreferences.getInstance(context)
                    .getHdrLastTime();
            // Example: last run at 08:00 and a call at 19:00 gives 11 h, which is below 11 h 48
            // min, so the run is skipped. A call at 20:00 gives 12 h and the run proceeds.
            if (System.currentTimeMillis() - lastTime < DELAY) {
                // too frequently to report
                Logger.d("HalfDayReport", "Had reported with half a day.");
                return;
            }
            // The time is saved before any step runs, so the throttle window starts at the
            // beginning of this run whatever the steps below do.
            AppPreferences.getInstance(context)
                    .setHdrLastTime(System.currentTimeMillis());
            EventReporter.getInstance(context).reportAlive();
            reportDeviceId(context);
            reportUsageAccess(context);
            reportNotificationAccess(context);
            reportWatermark(context);
            reportExitWindow(context);
            reportAliveDays(context);
            reportColorInvert(context);
            reportNotiScreenshot(context);
            reportLiveInfo(context);
            reportLiveAudio(context);
            reportRecordCount(context);
            reportInstaller(context);
            reportRecordMode(context);
        }
    };

    public static void report() {
        // This returns at once and the work happens on the executor thread. Any exception from
        // execute, such as a rejected task, is swallowed, so callers never see a failure.
        try {
            executor.execute(reportTask);
        } catch (Exception e) {
        }
    }

    private static void reportUsageAccess(Context context) {
        long lastTime = AppPreferences.getInstance(context).getLastRecordUseTime();
        long now = System.currentTimeMillis();
        // This once-per-day guard is separate from the half-day throttle. When two runs fall on
        // the same day, only the first sends this event.
        if (TimeUtil.isSameDay(lastTime, now)) {
            return;
        }
        AppPreferences.getInstance(context).setLastRecordUseTime(now);
        String value;
        // Sends "no component" when usage access is not available on the device, otherwise
        // "enabled" or "disabled".
        if (!UsageAccessUtils.isUsageAccessAvailable(context)) {
            value = "no component";
        } else {
            value = UsageAccessUtils.hasUsageAccess(context) ? "enabled" : "disabled";
        }
        sendReport(context, "settings_details", "usage_access_state", value);
    }

    private static void reportNotificationAccess(Context context) {
        long lastTime = AppPreferences.getInstance(context).getLastNotificationTime();
        long now = System.currentTimeMillis();
        if (TimeUtil.isSameDay(lastTime, now)) {
            return;
        }
        AppPreferences.getInstance(context).setLastNotificationTime(now);
        String value;
        if (DuNotificationListenerService.ListenerHelper.isListenerEnabled(context)) {
            value = "noti_access_true";
        } else {
            value = "noti_access_false";
        }
        // Here the state travels in the key slot with an empty value, unlike the usage-access
        // event, which sends it as the value.
        sendReport(context, "settings_details", value, "");
    }

    private static void reportWatermark(Context context) {
        boolean adEnabled = AdNoop.isAdEnabled();
        // String concatenation turns the boolean into "true" or "false", as in the other boolean
        // events below.
        sendReport(context, "settings_details", "watermark_state", adEnabled + "");
    }

    private static void reportExitWindow(Context context) {
        boolean fetched = AppPreferences.getInstance(context).isOnlineConfigFetched();
        sendReport(context, "settings_details", "exit_win", fetched + "");
    }

    private static void reportDeviceId(Context context) {
        String sign = DeviceIdentity.getSign(context);
        if (sign != null) {
            EventReporter.getInstance(context).reportSign(sign);
        }
    }

    private static void reportAliveDays(Context context) {
        // The "last ad display time" preference is used here as the time alive_days was last sent
        // and is written back below. A stored 0 is replaced by the install time, so nothing is
        // sent on the install day itself.
        long lastTime = AppPreferences.getInstance(context).getLastAdDisplayTime();
        long now = System.currentTimeMillis();
        long installTime = PackageUtils.getInstallTime(context);
        if (lastTime == 0) {
            lastTime = installTime;
        }
        if (TimeUtil.isSameDay(now, lastTime)) {
            return;
        }

        // Builds the start of the install day: hours, minutes and seconds become zero, while the
        // millisecond field keeps its value from installTime. The logged month is zero-based, as
        // Calendar.MONTH is.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(installTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Logger.d("HalfDayReport", "install day:" + year + "-" + month + "-" + day);
        calendar.set(year, month, day, 0, 0, 0);
        long todayStart = calendar.getTimeInMillis();

        calendar.setTime(new Date());
        long currentTime = calendar.getTimeInMillis();
        // Whole days since the start of the install day, rounded down. Example: installed three
        // days ago at 15:00, now 09:00, gives 3 days 9 h, which is 3.
        int aliveDays = (int) ((currentTime - todayStart) / ONE_DAY);

        Logger.d("HalfDayReport", "apk alive days :" + aliveDays);

        AppPreferences.getInstance(context).setLastAdDisplayTime(currentTime);
        sendReport(context, "category_base", "alive_days", aliveDays + "");
    }

    private static void reportColorInvert(Context context) {
        boolean enabled = MediaProfiles.getInstance(context).isSrbEnabled();
        sendReport(context, "settings_details", "color_invert", enabled + "");
    }

    private static void reportNotiScreenshot(Context context) {
        // The stored flag is inverted: "true" is sent when the permission-not-asked preference is
        // false.
        boolean enabled = !AppPreferences.getInstance(context).isPermissionNotAsked();
        sendReport(context, "settings_details", "noti_screenshot", enabled + "");
    }

    private static void reportLiveInfo(Context context) {
        boolean youtubeOn = YouTubeLiveSettings.getInstance(context).isLiveNotifyLink();
        boolean facebookOn = FbLivePrefs.getInstance(context).isSlideInNotify();
        // Two events share one key, and the platform is told apart by a prefix in the value, for
        // example "YouTube_true".
        sendReport(context, "live_details", "live_info_state", "YouTube_" + youtubeOn);
        sendReport(context, "live_details", "live_info_state", "Facebook_" + facebookOn);
    }

    private static void reportLiveAudio(Context context) {
        boolean youtubeOn = YouTubeLiveSettings.getInstance(context).isLiveNotifyAll();
        boolean facebookOn = FbLivePrefs.getInstance(context).isLiveNotifyAllowed();
        sendReport(context, "live_details", "live_audio_state", "YouTube_" + youtubeOn);
        sendReport(context, "live_details", "live_audio_state", "Facebook_" + facebookOn);
    }

    private static void reportRecordCount(Context context) {
        List<File> filesList = MediaScanner.listRecordingFiles();
        int size = filesList.size();
        // When there are no recording files, no event is sent at all, rather than a count of 0.
        if (size > 0) {
            sendReport(context, "record_details", "rec_number", size + "");
        }
    }

    private static void sendReport(Context context, String category, String key, String value) {
        // The context parameter is not used. Every key/value event goes through
        // Analytics.logKeyValue.
        Analytics.logKeyValue(category, key, value);
    }

    private static void reportRecordMode(Context context) {
        int level = MediaProfiles.getInstance(context).getEncodeLevel();
        String mode = "";
        // Level 0 maps to "stardard" and level 2 to "basic". Any other level sends an empty mode
        // string.
        if (level == 0) {
            mode = "stardard";
        } else if (2 == level) {
            mode = "basic";
        }
        sendReport(context, "settings_details", "record_mode", mode);
    }

    private static void reportInstaller(Context context) {
        String packageName = context.getPackageName();
        String installer = PackageInfoUtils.getInstallerPackageName(context, packageName);
        // A null installer is sent as empty text, so this event is always reported.
        EventReporter.getInstance(context).reportEventText("installer",
                installer == null ? "" : installer);
    }
}
