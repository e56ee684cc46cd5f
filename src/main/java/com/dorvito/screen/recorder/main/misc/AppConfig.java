/*
 * Global static flags with no logic of their own. The final constants gate features when the code
 * is built. The volatile fields let a write on one thread be seen by reads on others, though
 * nothing here updates several of them as one step.
 */
package com.dorvito.screen.recorder.main.misc;

/**
 * Process-wide switches and run states shared by the recorder, live and window code.
 */
public class AppConfig {
    // Launch switches: any one of them sends AppLaunchFlow straight to Home.
    public static final boolean SKIP_LAUNCH_CHECKS = false;
    public static final boolean SKIP_PERMISSION_CHECKS = false;
    public static final boolean IS_NEED_INTRODUCTION = false;

    /** Live streaming is part of this build. */
    public static final boolean LIVE_ENABLED = true;

    /** Live tools show their stream stats only when this is set. */
    public static boolean liveInfoEnabled;
    /**
     * Not volatile, unlike the run states below.
     */
    public static boolean showLiveStats;

    /** Countdown, starting, recording or paused (ScreenRecordManager); a live can't start then. */
    public static volatile boolean recording;
    public static volatile boolean recordInProgress;
    /** A live stream runs (LiveStreamer); recording can't start then. */
    public static volatile boolean liveActive;
    /** A live video plays fullscreen (LiveDetailActivity). */
    public static volatile boolean liveFullscreen;
    /** The media preview screen is visible. */
    public static volatile boolean inPreview;
    /** A runtime permission request is on screen (PermissionRequester). */
    public static volatile boolean isRequestingPermission;

    // Floating-window blocks read by GlobalFloatWindowManager and the screens that hide windows.
    public static volatile boolean blockAllWindows;
    /**
     * Each block is a separate flag; how they combine is decided by the code that reads them.
     */
    public static volatile boolean blockToolWindows;
    public static volatile boolean blockRecorderAndBrush;
    public static volatile boolean blockLiveWindow;
    public static volatile boolean keepOverlayWindow;
    public static volatile boolean allowBrush;
    /** The notification's record and exit buttons do nothing while set. */
    public static volatile boolean recordBlocked;
}
