/*
 * Wraps PackageManager and ActivityManager lookups so that each call answers with a plain value
 * instead of throwing: a failed lookup becomes false, null, an empty string or 0. Many public
 * methods are aliases that only forward to one worker method, so a change in behaviour belongs in
 * that worker. Every launch goes through the private startActivity, which adds
 * FLAG_ACTIVITY_NEW_TASK so callers may pass any Context, and which turns a missing or forbidden
 * target into false.
 */
package com.dorvito.screen.recorder.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages, this app's own package info, and starting other apps and links.
 */
public class PackageUtils {

    /**
     * True when getPackageInfo finds the package; any exception, including NameNotFoundException
     * for an unknown package, gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /**
     * An installed but disabled app and a missing app both give false, so false alone can't tell
     * the two apart.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's label, or null when it isn't installed. */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This app's own label; null only if the lookup of its own package throws.
     */
    public static String getAppName(Context context) {
        return getAppName(context, context.getPackageName());
    }

    /**
     * Null when the lookup throws; getVersionName, getVersionCode and getInstallTime then fall
     * back to "", 0 and 0.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** When this app was first installed, in ms. */
    public static long getInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.firstInstallTime;
    }

    /** This app's store page. */
    public static String getAppLink(Context context) {
        // Built only from the package name, so it needs no lookup and can't fail.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static boolean isIntentHandled(Context context, Intent intent) {
        // resolveActivity returns null when no activity matches, so true means a start would find
        // a target at the moment of this call.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isActivityResolvable(Context context, Intent intent) {
        return isIntentHandled(context, intent);
    }

    /** Starts the package's launcher activity; false when it has none. */
    public static boolean launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage gives null for an unknown package or one without a launcher
        // entry, and the && then skips the start.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null && startActivity(context, intent);
    }

    public static boolean launchPackage(Context context, String packageName) {
        return launchApp(context, packageName);
    }

    public static boolean launchActivity(Context context, String packageName, String className) {
        // Targets the component explicitly, so a class that doesn't exist, or that the system
        // refuses to start, ends in false through startActivity's catch.
        return startActivity(context, new Intent().setComponent(new ComponentName(packageName, className)));
    }

    public static boolean openUrl(Context context, String url) {
        return startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean openInBrowser(Context context, String url) {
        // CATEGORY_BROWSABLE limits resolution to activities that declare that category.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        return startActivity(context, intent);
    }

    /** Opens the link in the given app when it is installed, else wherever the system sends it. */
    public static boolean openUrlInApp(Context context, String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (isPackageInstalled(context, packageName)) {
            intent.setPackage(packageName);
            if (startActivity(context, intent)) {
                return true;
            }
            // Clears the package so the retry goes to any handler of the link. For example, if the
            // package is installed but has no VIEW activity for this link, the first start fails
            // and the second one reaches the system's default handler.
            intent.setPackage(null);
        }
        return startActivity(context, intent);
    }

    public static boolean openApp(Context context, String packageName, String url) {
        return openUrlInApp(context, packageName, url);
    }

    /** The class name of the package's activity that receives shared content, or null. */
    public static String findShareTarget(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*").setPackage(packageName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list == null || list.isEmpty() ? null : list.get(0).activityInfo.name;
    }

    /** The package of the foreground process, or null. */
    public static String getTopPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process marked IMPORTANCE_FOREGROUND that lists at least one package
                // wins, and only its first package is returned.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
            }
        }
        return null;
    }

    public static String getForegroundPackage(Context context) {
        return getTopPackage(context);
    }

    /** Packages used in the last 10 s (usage access), else the foreground package; oldest first. */
    public static List<String> getTopPackages(Context context) {
        // 10000 ms is the 10 s window; without usage access the result has at most one entry.
        if (UsageAccessUtils.hasUsageAccess(context)) {
            return UsageAccessUtils.getUsedPackages(context, 10000);
        }
        // single turns a null into an empty list, so callers get an empty list rather than null
        // when no foreground package is known.
        return single(getTopPackage(context));
    }

    /** Activity classes used in the last 10 s (usage access), else the foreground package. */
    public static List<String> getTopActivities(Context context) {
        if (UsageAccessUtils.hasUsageAccess(context)) {
            return UsageAccessUtils.getUsedClassNames(context, 10000);
        }
        // The fallback yields a package name, not an activity class, so callers comparing against
        // class names must accept either form.
        return single(getTopPackage(context));
    }

    private static List<String> single(String value) {
        List<String> list = new ArrayList<>(1);
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    /**
     * Adds NEW_TASK to the caller's own intent. Only ActivityNotFoundException and
     * SecurityException become false; other runtime exceptions still propagate.
     */
    private static boolean startActivity(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-Activity Context, such as an Application or Service, start an
            // activity; without the flag that start throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
