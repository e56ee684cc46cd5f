/*
 * Detects overlays that are shown but never drawn: showing the centre window arms a check on the
 * main thread, and if no draw report has come in after three seconds, it is logged to analytics.
 * prepare() cancels the check and clears both flags for a fresh attempt. Touch and drag hooks
 * close the guide bubbles, and dismissAll also removes every window the global manager holds.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.os.Handler;
import android.os.Looper;

import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.report.Analytics;

/**
 * Watches whether the floating record window really reaches the screen: once shown it has to be
 * drawn within a moment, else overlays are blocked on this device and that is reported. Also ends
 * the guide bubbles as soon as the user handles the window.
 */
public class FloatingWindowUtils {
    private static final long DRAW_CHECK_DELAY_MS = 3000;
    /** All the floating windows GlobalFloatWindowManager knows. */
    private static final int ALL_WINDOWS = 126;
    /**
     * Bound to the main looper, so the check runs on the UI thread whichever thread arms it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the flags may be set off the main thread and read by the check on it.
     */
    private static volatile boolean drawn;
    private static volatile boolean shown;

    private static final Runnable drawCheck = new Runnable() {
        @Override
        public void run() {
            if (shown && !drawn) {
                Analytics.logKeyValue("record_details", "float_window_not_drawn", null);
            }
        }
    };

    /** Starts a new watch, before the window is (re)created. */
    public static void prepare() {
        handler.removeCallbacks(drawCheck);
        drawn = false;
        shown = false;
    }

    public static void onCenterWindowShown() {
        shown = true;
        // Each show resets drawn and restarts the timer, so only the latest show is checked.
        drawn = false;
        handler.removeCallbacks(drawCheck);
        handler.postDelayed(drawCheck, DRAW_CHECK_DELAY_MS);
    }

    public static void onCenterWindowDrawn() {
        drawn = true;
    }

    public static void onDrawn() {
        onCenterWindowDrawn();
    }

    public static void onUserTouch() {
        FloatingWindowGuideManager.dismissGuides();
    }

    public static void onDragStart() {
        FloatingWindowGuideManager.dismissGuides();
    }

    /** Removes every floating window, e.g. when the system refused to add one. */
    public static void dismissAll() {
        FloatingWindowGuideManager.dismissGuides();
        GlobalFloatWindowManager.dismiss(ALL_WINDOWS);
    }
}
