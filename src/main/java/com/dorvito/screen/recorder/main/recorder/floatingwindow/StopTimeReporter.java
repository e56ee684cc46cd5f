/*
 * Measures how long a recording takes to stop and logs it with the given reason. A background task
 * sleeps 500 ms and then checks the recorder state, for up to 8 rounds. It stops early when the
 * stopped state is seen and appends "_stoped" to the reason. Otherwise it gives up after 4000 ms
 * with the reason unchanged.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class StopTimeReporter {
    public static void scheduleStopReport(final String stopReason) {
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                final int STOP_TIME_GAP = 500;
                int count = 0;
                String reason = stopReason;
                // At most 8 rounds of 500 ms bound the wait at 4000 ms.
                while (count < 8) {
                    ++count;
                    try {
                        // Each round sleeps before checking, so the first check comes after 500
                        // ms. An interrupt only ends that sleep early, and the round is still
                        // counted.
                        Thread.sleep(STOP_TIME_GAP);
                    } catch (InterruptedException e) {
                    }
                    int state = ScreenRecordManager.getInstance(DuRecorderApplication.getAppContext()).getState();
                    // state 1 means the recording has stopped
                    if (state == 1) {
                        reason += "_stoped";
                        break;
                    }
                }
                // The duration counts whole rounds rather than measured time. A stop seen on the
                // third check gives 3 * 500 = 1500, and no stop gives 4000.
                int duration = STOP_TIME_GAP * count;
                reportStopTime(duration, reason);
            }
        });
    }

    private static void reportStopTime(int duration, String action) {
        // The value looks like "notification_stoped_duration=1500" for reason "notification".
        Analytics.logKeyValue("record_details", "record_stop_time", action + "_duration=" + duration);
    }
}
