/*
 * Decides whether the installed app counts as updated by combining install and update times from
 * PackageInfo with two version codes kept in AppPreferences, and records the current version code
 * when it does.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;

public class PackageUpdateUtils {
    public static boolean hasAppBeenUpdated(PackageInfo packageInfo) {
        final long lastUpdateTime = packageInfo.lastUpdateTime;
        final long installTime = packageInfo.firstInstallTime;
        Logger.debug("DuPackageUtils", "lastUpdateTime:" + lastUpdateTime + ",installTime:" + installTime);

        Context context = DuRecorderApplication.getAppContext();
        int curVersionCode = packageInfo.versionCode;
        int latestVersionCode = AppPreferences.getInstance(context).getLastUpdateVersionCode();
        int curVersionCodeInSP = AppPreferences.getInstance(context).getBackupVersionCode();
        Logger.debug("DuPackageUtils", "current version code:" + curVersionCode + ", latest version code:" + latestVersionCode
                + ",current version code in SP:" + curVersionCodeInSP);

        // Both conditions must hold: updated after first install, and a stored last-update code
        // below the current one. Example: last-update 5, backup 7, current 8 gives true and stores
        // last-update 7, backup 8.
        boolean result = installTime < lastUpdateTime && latestVersionCode < curVersionCode;
        if (result) {
            if (curVersionCode != 0) {
                if (curVersionCodeInSP < curVersionCode) {
                    AppPreferences.getInstance(context).setLastUpdateVersionCode(curVersionCodeInSP);
                }
            }
            AppPreferences.getInstance(context).setBackupVersionCode(curVersionCode);
            return true;
        }
        return false;
    }
}
