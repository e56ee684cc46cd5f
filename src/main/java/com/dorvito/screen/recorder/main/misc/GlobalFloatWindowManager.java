/*
 * Routes show, hide and destroy requests for up to six floating windows, each picked by one bit of
 * an int flags value, to that window's own manager. show first passes three global steps: a
 * module-readiness check, the analytics session start and the permission guide's check. Then, for
 * each set bit, it runs a per-window check of shared AppConfig switches and stored preferences.
 * Every set bit is handled on its own, so one call can open several windows. hide pauses or hides
 * windows without releasing them, while destroy, also reached through dismiss, releases every
 * flagged window with no preference check.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.os.Bundle;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.brush.BrushSettings;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.gif.GifPreferences;
import com.dorvito.screen.recorder.main.live.common.ui.center.LiveFloatWindowManager;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.FloatingWindowPrefs;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

public class GlobalFloatWindowManager {
    // Bit flags selecting which floating windows to act on
    private static final int SHOW_RECORDER = 2;
    private static final int SHOW_BRUSH = 4;
    private static final int SHOW_FLOAT_TOOL = 8;
    private static final int SHOW_LIVE = 16;
    private static final int SHOW_BUBBLE = 32;
    private static final int SHOW_FLOAT_WINDOW = 64;

    /**
     * Returns before anything else when DuRecorderModules.allReady() is true. It also returns,
     * after starting the analytics session but before any window, when the current permission
     * guide reports no permission. For flags 20 (SHOW_BRUSH 4 plus SHOW_LIVE 16) only the brush
     * and live branches are tried, and each still needs its own canShow check to pass.
     */
    public static void show(Context context, int flags, Bundle bundle) {
        Logger.log("GlobalFloatWindowManager", "show");
        if (DuRecorderModules.allReady()) {
            Logger.log("GlobalFloatWindowManager", "isQuited");
            return;
        }
        // The session starts even when the permission check below then stops the call.
        Analytics.startSession();
        if (!PermissionGuideProvider.getCurrentGuide().hasPermission(context)) {
            Logger.log("GlobalFloatWindowManager", "no permission");
            return;
        }

        if (hasFlag(flags, SHOW_RECORDER) && canShowRecorder(context)) {
            Logger.log("GlobalFloatWindowManager", "show RECORDER");
            FloatingWindowManager.getInstance(context).applyBundle(bundle);
        }

        if (hasFlag(flags, SHOW_BRUSH) && canShowBrush(context)) {
            BrushManager.startBrush(context, bundle);
        }

        if (hasFlag(flags, SHOW_FLOAT_TOOL) && canShowFloatTool(context)) {
            GifFloatWindowManager.show(context);
        }

        if (hasFlag(flags, SHOW_LIVE) && canShowLive(context)) {
            LiveFloatWindowManager.getInstance(context).show();
        }

        if (hasFlag(flags, SHOW_BUBBLE) && canShowBubble(context)) {
            ScreenshotWindowManager.showFloatingWindow(context);
        }
        if (hasFlag(flags, SHOW_FLOAT_WINDOW) && canShowFloatWindow(context)) {
            CameraWindowController.getInstance(context).show();
        }
    }


    /**
     * Takes the application context, so callers need none. Recorder and live windows are hidden
     * whenever their bit is set. The brush, GIF tool, screenshot bubble and camera windows are
     * touched only while their enabled preference is on, so a window whose preference is off is
     * not touched by this call.
     */
    public static void hide(int flags) {
        Context context = DuRecorderApplication.getAppContext();

        if (hasFlag(flags, SHOW_RECORDER)) {
            FloatingWindowManager.getInstance(context).hideMenu();
        }

        if (hasFlag(flags, SHOW_BRUSH) && BrushSettings.getInstance(context).isEnabled()) {
            BrushManager.hideAll(context);
        }

        if (hasFlag(flags, SHOW_FLOAT_TOOL) && GifPreferences.getInstance(context).isEnabled()) {
            GifFloatWindowManager.pause(context);
        }

        if (hasFlag(flags, SHOW_LIVE)) {
            LiveFloatWindowManager.getInstance(context).suspend();
        }

        if (hasFlag(flags, SHOW_BUBBLE) && FloatingWindowPrefs.getInstance(context).isEnabled()) {
            ScreenshotWindowManager.pauseWindow(context);
        }

        if (hasFlag(flags, SHOW_FLOAT_WINDOW) && CameraPreferences.getInstance(context).isEnabled()) {
            CameraWindowController.getInstance(context).hide();
        }
    }

    /**
     * Delegates straight to destroy, so dismissing releases the windows rather than only hiding
     * them.
     */
    public static void dismiss(int flags) {
        destroy(flags);
    }

    /**
     * Releases each flagged window without consulting AppConfig or preferences, so it also tears
     * down windows that show would now refuse. CameraWindowController.release is a static call,
     * unlike the instance calls used in show and hide.
     */
    public static void destroy(int flags) {
        Context context = DuRecorderApplication.getAppContext();

        if (hasFlag(flags, SHOW_RECORDER)) {
            FloatingWindowManager.getInstance(context).release();
        }

        if (hasFlag(flags, SHOW_BRUSH)) {
            BrushManager.destroyAll(context);
        }

        if (hasFlag(flags, SHOW_FLOAT_TOOL)) {
            GifFloatWindowManager.hide(context);
        }

        if (hasFlag(flags, SHOW_LIVE)) {
            LiveFloatWindowManager.getInstance(context).release();
        }

        if (hasFlag(flags, SHOW_BUBBLE)) {
            ScreenshotWindowManager.releaseWindow(context);
        }
        if (hasFlag(flags, SHOW_FLOAT_WINDOW)) {
            CameraWindowController.release();
        }
    }

    /**
     * The recorder is refused in live mode, and canShowLive requires live mode, so the two gates
     * never pass on the same liveActive value.
     */
    private static boolean canShowRecorder(Context context) {
        // Also refused while DuRecorderModules.isFloatWindowReady() is true, and while
        // blockLiveWindow is set unless the system window warning has already been shown.
        return !(AppConfig.liveActive
                || AppConfig.blockToolWindows
                || AppConfig.blockRecorderAndBrush
                || (AppConfig.blockLiveWindow && !AppPreferences.getInstance(context).isSystemWindowWarningShown())
                || DuRecorderModules.isFloatWindowReady()
                || AppConfig.blockAllWindows);
    }

    /**
     * The brush needs its enabled preference and none of the tool, recorder-and-brush or
     * all-window blocks.
     */
    private static boolean canShowBrush(Context context) {
        return !(AppConfig.blockToolWindows
                || AppConfig.blockRecorderAndBrush
                || AppConfig.blockAllWindows)
                && BrushSettings.getInstance(context).isEnabled();
    }

    private static boolean canShowFloatTool(Context context) {
        return !(AppConfig.blockToolWindows
                || AppConfig.blockAllWindows)
                && GifPreferences.getInstance(context).isEnabled();
    }

    private static boolean canShowLive(Context context) {
        return !(AppConfig.blockLiveWindow
                || AppConfig.blockAllWindows)
                && AppConfig.liveActive;
    }

    private static boolean canShowBubble(Context context) {
        return !(AppConfig.blockToolWindows || AppConfig.blockAllWindows) && FloatingWindowPrefs.getInstance(context).isEnabled();
    }

    /**
     * Unlike the other checks, no AppConfig block applies and only the camera preference decides,
     * so blockAllWindows does not stop the camera window.
     */
    private static boolean canShowFloatWindow(Context context) {
        return CameraPreferences.getInstance(context).isEnabled();
    }

    /**
     * Tests that every bit of flag is set in flags. hasFlag(20, 4) gives 20 & 4 = 4, true, and
     * hasFlag(20, 8) gives 0, false.
     */
    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
