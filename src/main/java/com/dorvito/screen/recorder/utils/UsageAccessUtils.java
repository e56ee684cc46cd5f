/*
 * Checks and requests permission to read usage statistics. It also reads foreground-move events
 * from UsageStatsManager to list the packages or activity class names brought to the front in a
 * time window. The query methods share one statically cached UsageStatsManager, and the "last
 * used" helpers return the final list entry, in the order the events are returned.
 */
package com.dorvito.screen.recorder.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageAccessUtils {

    private static UsageStatsManager usageStatsManager;

    /**
     * Any failure to start the settings screen, such as no activity handling the intent, is
     * rethrown as the checked UsageAccessSettingsException. On success, the result comes back to
     * the fragment under requestCode.
     */
    public static void openUsageAccessSettings(Fragment fragment, int requestCode)
            throws UsageAccessSettingsException {
        try {
            fragment.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
        } catch (Exception e) {
            throw new UsageAccessSettingsException();
        }
    }

    /**
     * Access counts as granted only when the usage-stats app op is MODE_ALLOWED for this uid and
     * package; a missing AppOpsManager or any Throwable yields false.
     */
    public static boolean hasUsageAccess(Context context) {
        Context appContext = context.getApplicationContext();
        AppOpsManager appOpsManager = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return false;
        }
        try {
            return appOpsManager
                    .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when at least one activity resolves the usage access settings intent, so
     * openUsageAccessSettings has something to start.
     */
    public static boolean isUsageAccessAvailable(Context context) {
        List<ResolveInfo> list = context.getApplicationContext()
                .getPackageManager()
                .queryIntentActivities(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * timeInMs is an int, so the look-back window is capped near 24.8 days; the window ends at the
     * current time.
     */
    public static String getLastUsedPackage(Context context, int timeInMs) {
        long now = System.currentTimeMillis();
        return getLastUsedPackage(context, now - timeInMs, now);
    }

    public static String getLastUsedPackage(Context context, long startTimeInMs, long endTimeInMs) {
        List<String> usedPackages = queryUsedPackages(context, startTimeInMs, endTimeInMs);
        if (usedPackages != null && usedPackages.size() > 0) {
            return usedPackages.get(usedPackages.size() - 1);
        }
        return null;
    }

    public static List<String> getUsedPackages(Context context, int timeInMs) {
        long now = System.currentTimeMillis();
        return queryUsedPackages(context, now - timeInMs, now);
    }

    /**
     * Duplicates are kept, one entry per foreground move. If queryEvents throws, including when no
     * manager was obtained, the list comes back empty rather than null.
     */
    public static List<String> queryUsedPackages(Context context, long startTimeInMs, long endTimeInMs) {
        ensureUsageStatsManager(context);

        List<String> usedPkgs = new ArrayList<>();
        UsageEvents usageEvents;
        try {
            usageEvents = usageStatsManager.queryEvents(startTimeInMs, endTimeInMs);
        } catch (Exception e) {
            return usedPkgs;
        }
        // A single Event object is refilled by each getNextEvent call, so its fields are read
        // before the next call overwrites them.
        UsageEvents.Event event = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                usedPkgs.add(event.getPackageName());
            }
            Logger.log("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName() +
                    ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        }
        return usedPkgs;
    }



    /**
     * Returns null when nothing came to the foreground in the window.
     */
    public static String getLastUsedClass(Context context, int timeInMs) {
        List<String> usedClasses = getUsedClassNames(context, timeInMs);
        if (usedClasses.size() > 0) {
            return usedClasses.get(usedClasses.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Unlike queryUsedPackages, this has no try block, so an exception from queryEvents reaches
     * the caller.
     */
    public static List<String> getUsedClassNames(Context context, int timeInMs) {
        ensureUsageStatsManager(context);

        long now = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(now - timeInMs, now);
        UsageEvents.Event event = new UsageEvents.Event();
        List<String> classes = new ArrayList<>();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                classes.add(event.getClassName());
            }
            Logger.log("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName() +
                    ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        }
        return classes;
    }

    /**
     * The manager is fetched once, from the application context, and reused for all later calls
     * whatever Context they pass.
     */
    private static void ensureUsageStatsManager(Context context) {
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);

            hasUsageAccess(context);
        }
    }

    public static class UsageAccessSettingsException extends Exception {


        public UsageAccessSettingsException() {
            super("start up failed due to unknown reason");
        }
    }
}
