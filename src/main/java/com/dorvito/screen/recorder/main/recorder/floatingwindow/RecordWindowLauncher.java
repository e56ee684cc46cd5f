/*
 * Starts the record flow's reporting from the floating window. It logs the start events and
 * flushes the report batch on the calling thread. It then looks up recently used apps on a
 * background thread and reports the last one found as the app being recorded. The lookup uses
 * usage-access data when access is granted, and otherwise the current foreground package.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.batch.ReportBatchHelper;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.UsageAccessUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordWindowLauncher {
    public static void startRecordFlow(final Context context) {
        FloatingWindowReporter.reportRecordStart();
        ReportEvents.clickRecordStart("record_window");
        // The flush runs on the calling thread before the background lookup is started.
        ReportBatchHelper.flushBatch();
        ThreadUtils.runAsync(() -> {
            // The look-back passed is 2 * 60 * 1000 = 120000, and package names are requested
            // rather than class names.
            List<String> filterPkgs = loadRecentFiles(context, 2 * 60 * 1000, true);
            // Takes the list's last element, so [a, b] reports b. An empty list gives null and
            // nothing is reported.
            String mainPkg = filterPkgs.size() > 0 ? filterPkgs.get(filterPkgs.size() - 1) : null;
            if (!TextUtils.isEmpty(mainPkg)) {
                FloatingWindowReporter.reportAppStart(mainPkg);
            }
        });
    }

    /**
     * Returns package names or class names from UsageAccessUtils when usage access is granted.
     * Otherwise it returns a new list with zero or one entry. The fallback ignores lastRec and
     * usagePkgs and queries through the application context instead of the context argument.
     */
    private static List<String> loadRecentFiles(final Context context, int lastRec, boolean usagePkgs) {
        List<String> result;
        if (UsageAccessUtils.hasUsageAccess(context)) {
            if (usagePkgs) {
                result = UsageAccessUtils.getUsedPackages(context, lastRec);
            } else {
                result = UsageAccessUtils.getUsedClassNames(context, lastRec);
            }
        } else {
            String currClass = PackageUtils.getForegroundPackage(DuRecorderApplication.getAppContext());
            result = new ArrayList<>(1);
            // A null foreground package leaves the list empty, so the caller reports nothing.
            if (currClass != null) {
                result.add(currClass);
            }
        }
        return result;
    }
}
