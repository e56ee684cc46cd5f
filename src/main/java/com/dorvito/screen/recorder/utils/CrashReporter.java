/*
 * Hands startup settings to a_2 and registers a b_2 callback that turns each of its two
 * notifications into an ExceptionUtil.InterruptedException carrying the current recorded time.
 * Both that callback and reportException lead to reportIfEnabled. It passes an exception on only
 * while an app preference flag is set, and it clears that flag first, so one report goes out each
 * time the flag is enabled.
 */
package com.dorvito.screen.recorder.utils;

import android.app.Application;
import android.content.Context;

import com.baidu.a.a_2;
import com.baidu.a.b_2;
import com.dianxinos.DXStatService.stat.TokenManager;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;

import java.util.Map;

public class CrashReporter {
    static void reportException(Exception exception) {
        reportIfEnabled(exception);
    }

    private static String statKeyDebug = "DEBUG_APP_KEY_PLACEHOLDER";
    private static String statKeyRelease = "RELEASE_APP_KEY_PLACEHOLDER";

    /**
     * The key is chosen by DebugConfig.isRelease. A NullPointerException from the first a_2 call
     * ends init early, so none of the later settings or the callback are applied.
     */
    public static void init(final Application application) {
        boolean debug = !DebugConfig.isRelease;
        try {
            a_2.a(application, debug ? statKeyDebug : statKeyRelease);
        } catch (NullPointerException e) {
            return;
        }
        a_2.a(TokenManager.getToken(application));
        a_2.b(false);
        a_2.c(debug);
        a_2.e(true);
        a_2.d(false);
        a_2.a("PackageName", "com.dorvito.capturefree.recorder");
        a_2.b(PackageUtils.getVersionName(application));
        a_2.a(true);

        if (a_2.a()) {
            a_2.b();
        }
        a_2.a(new b_2() {

            @Override
            public void a(Thread thread, Throwable throwable) {
                reportException(new ExceptionUtil.InterruptedException("screen record interrupted by crash at " +
                        ScreenRecordManager.getInstance(application).getRecordedTime(), throwable));
            }

            // Prefers the "errorOriLine" entry as the cause and falls back to "errorLine"; with a
            // null map or neither entry, the exception is reported without a cause.
            @Override
            public void a(Map<String, Object> infoMap) {
                final ExceptionUtil.InterruptedException interruptedException = new ExceptionUtil.InterruptedException("screen record interrupted by anr at " +
                        ScreenRecordManager.getInstance(application).getRecordedTime());
                if (infoMap != null) {
                    if (infoMap.get("errorOriLine") != null) {
                        interruptedException.initCause(new Exception("errorOriLine:" + infoMap.get("errorOriLine").toString()));
                    } else if (infoMap.get("errorLine") != null) {
                        interruptedException.initCause(new Exception("errorLine:" + infoMap.get("errorLine").toString()));
                    }
                }
                reportException(interruptedException);
            }
        });
    }

    /**
     * Clearing the flag before handing over the exception means later exceptions are dropped until
     * something sets the flag back to true.
     */
    private static void reportIfEnabled(Exception exception) {
        Context context = DuRecorderApplication.getAppContext();
        if (AppPreferences.getInstance(context).isIrsEnabled()) {
            AppPreferences.getInstance(context).setIrsEnabled(false);
            a_2.a(exception);
        }
    }
}
