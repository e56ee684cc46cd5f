/*
 * Keeps one SharedPreferences entry per clicked package, keyed by package name with the ad source
 * as its value. recordInstall writes the entry, onPackageAdded checks for it, and reportActivation
 * reads, deletes and logs it, so an install is reported once per stored click.
 */
package com.dorvito.screen.recorder.main.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvito.screen.recorder.report.Analytics;

/**
 * Counts the app installs that this app's banners and splash ads led to: a click on an ad that
 * names an app records the source, and when that package is then installed the activation is
 * reported with it.
 */
public class InstallReporter {
    private static final String PREFS = "sp_install_report";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** An ad for packageName was clicked at source (e.g. "splash_ad", "pic_banner"). */
    public static void recordInstall(Context context, String source, String packageName) {
        // An empty or null package name stores and logs nothing.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // putString overwrites, so a later click from another source replaces the earlier one and
        // the last source is the one credited; apply writes asynchronously.
        prefs(context).edit().putString(packageName, source).apply();
        // The logged value joins source and package, for example "pic_banner" and "a.b" give
        // "pic_banner_a.b".
        Analytics.logKeyValue("install_report", "ad_click", source + "_" + packageName);
    }

    /** DuReceiver's ACTION_PACKAGE_ADDED: reports the install when an ad click led to it. */
    public static void onPackageAdded(Context context, String packageName) {
        // Installs with no stored click are ignored.
        if (!TextUtils.isEmpty(packageName) && prefs(context).contains(packageName)) {
            reportActivation(context, packageName);
        }
    }

    public static void reportActivation(Context context, String packageName) {
        // "unknown" is used only when this is called directly for a package that has no stored
        // click.
        String source = prefs(context).getString(packageName, "unknown");
        // Removing the entry keeps a reinstall from being counted again unless a new click records
        // it.
        prefs(context).edit().remove(packageName).apply();
        Analytics.logKeyValue("install_report", "install", source + "_" + packageName);
    }
}
