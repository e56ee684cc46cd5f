/*
 * initWindow works on the Window, and initStatusBar sets the decor view's system UI flags.
 * initActivity runs both, window first, and every other method except setNavBarTransparent is just
 * another name for one of these two. The two halves don't depend on each other, so a screen may
 * call either one alone. setNavBarTransparent only recolours the navigation bar and changes no
 * flags.
 */
package com.dorvito.screen.recorder.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Edge-to-edge set-up of a screen: its window draws a transparent status bar (the window
 * calls), and its content is laid out under it (the decor calls). Screens call them under
 * several names.
 */
public class ActivityUtils {

    /** Transparent status bar drawn by the window. */
    public static void initWindow(Activity activity) {
        Window window = activity.getWindow();
        // The translucent-status flag must be off; otherwise the system draws its own scrim and
        // the colour set below has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // This flag makes the window, not the system, paint the bar backgrounds, which is what
        // lets setStatusBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setupWindow(Activity activity) {
        initWindow(activity);
    }

    public static void setupWindowFlags(Activity activity) {
        initWindow(activity);
    }

    public static void prepareWindow(Activity activity) {
        initWindow(activity);
    }

    public static void init(Activity activity) {
        initWindow(activity);
    }

    public static void setStatusBarTransparent(Activity activity) {
        initWindow(activity);
    }

    /** Content laid out under the status bar, with dark status bar icons on M and above. */
    public static void initStatusBar(Activity activity) {
        // LAYOUT_STABLE keeps the reported insets the same whether or not the bars are shown;
        // LAYOUT_FULLSCREEN lets content extend under the status bar.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The light-status-bar flag exists from API 23; on older versions the status bar icons
        // stay light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // Replaces every earlier system UI visibility flag on the decor view, not just these bits.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void setupStatusBar(Activity activity) {
        initStatusBar(activity);
    }

    public static void setupDecor(Activity activity) {
        initStatusBar(activity);
    }

    public static void prepareDecorView(Activity activity) {
        initStatusBar(activity);
    }

    public static void setup(Activity activity) {
        initStatusBar(activity);
    }

    public static void setupTheme(Activity activity) {
        initStatusBar(activity);
    }

    public static void initActivity(Activity activity) {
        initWindow(activity);
        initStatusBar(activity);
    }

    public static void setNavBarTransparent(Activity activity) {
        // Depends on FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which initWindow adds, for the window to
        // paint this colour.
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }
}
