/*
 * Finds the calling process's name in three steps. It tries Application.getProcessName on Android
 * P and later, then the running-process entry whose pid equals this process's pid, and finally the
 * package name. The last fallback is the main process's name, so a secondary process may get that
 * name when the first two steps find nothing.
 */
package com.dorvito.screen.recorder.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

    /** The name of the calling process, e.g. "pkg" or "pkg:local"; the package name when unknown. */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName() != null) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
