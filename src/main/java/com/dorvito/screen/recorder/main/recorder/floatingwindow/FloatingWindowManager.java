/*
 * Drives a floating record bubble and its arc menu of sub-buttons as a process-wide singleton.
 * applyBundle is the entry point: the first call hooks into ScreenRecordManager and
 * ScreenshotManager, places the bubble at a saved or default spot and optionally opens the menu,
 * and later calls re-show and reshape the existing window. Record-state callbacks and the duration
 * listener feed updateButtons, which swaps icons and the bubble's time display, while click and
 * drag listeners branch on the state code from getRecordState. An AutoHideTimer ticking once a
 * second dims the bubble or moves it aside after idle periods, and user touches restart or pause
 * it. release detaches every listener and drops the singleton.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.capturefree.recorder.module.splash.SplashAdManager;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveStartHelper;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.center.CenterFloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.FloatingActionMenu;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.MenuListener;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.ViewPositionHelper;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.button.SubActionButton;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.LowBatteryDialog;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt.NoSpaceDialog;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxDialog;
import com.dorvito.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.dorvito.screen.recorder.main.scene.result.RecordResultActivity;
import com.dorvito.screen.recorder.main.scene.share.SceneShareManager;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.batch.ReportBatchHelper;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.UsageAccessUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FloatingWindowManager {

    /**
     * Held as the application context (getInstance converts it) so the long-lived singleton and
     * its windows do not keep an Activity alive.
     */
    private final Context appContext;
    private final FloatingWindowReporter floatingController;

    private FloatingActionMenu floatingMenu;
    private CenterFloatingWindow bubble;

    private FloatingActionMenu.MenuItem recordMenuItem;
    private FloatingActionMenu.MenuItem liveMenuItem;
    private ImageView recordImage;
    private ImageView toolsImage;
    private ImageView liveImage;
    private SubActionButton recordButton;
    private SubActionButton videoButton;
    private SubActionButton toolsButton;
    private SubActionButton liveButton;
    private Point lastPosition;
    /**
     * Set on the first showOrRestore and cleared in release; volatile because release may run on a
     * different thread from the one that set it.
     */
    private volatile ScreenshotManager floatingStateManager;
    /**
     * Null means the window has not been set up yet: showOrRestore uses this to choose between
     * first-time setup and restore, and isServiceMissing treats null during a click as a broken
     * state.
     */
    private volatile ScreenRecordManager recordService = null;

    /**
     * Cleared in release, so the next getInstance after a release builds a fresh manager with new
     * views.
     */
    private static FloatingWindowManager instance;
    /**
     * Created only in showOrRestore's first-time branch, so every caller checks it for null before
     * use.
     */
    private AutoHideTimer autoHideTimer;

    private RecordToggleImageView toolTip;

    private FloatingWindowManager(Context appContext) {
        this.appContext = appContext;
        this.floatingController = new FloatingWindowReporter(appContext);
        initAll();
    }

    /**
     * Double-checked creation under the class lock; the passed context is reduced to its
     * application context before it is stored.
     */
    public static FloatingWindowManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (FloatingWindowManager.class) {
                if (instance == null) {
                    instance = new FloatingWindowManager(appContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Reads two optional flags, "open_menu" (default false) and "shape" (default true), and treats
     * a null bundle the same as one with neither key.
     */
    public void applyBundle(Bundle bundle) {
        boolean openMenu = false;
        boolean roundShape = true;
        if (bundle != null) {
            openMenu = bundle.getBoolean("open_menu", false);
            roundShape = bundle.getBoolean("shape", true);
        }

        setupWindow(openMenu, roundShape);
    }

    private void setupWindow(boolean openMenu, boolean roundShape) {
        showOrRestore(openMenu, roundShape);
    }

    /**
     * Static so callers can ask without creating the singleton; it returns false when no instance
     * exists rather than building one.
     */
    public static boolean isShowing() {
        return instance != null && instance.isCenterAttached();
    }

    private boolean isCenterAttached() {
        return bubble.isAttached();
    }

    /**
     * Expanded needs both the bubble window attached and its view shown; an attached but hidden
     * bubble counts as not expanded.
     */
    public boolean isExpanded() {
        return isCenterAttached() && bubble.isWindowShown();
    }

    public boolean isMenuOpen() {
        return floatingMenu.isOpened();
    }

    public boolean isRecording() {
        // A countdown before recording also counts as recording, so callers see true from the
        // moment a start is requested.
        return recordService != null && (recordService.isRecording() || recordService.isCountingDown());
    }

    /**
     * Runs on a bubble tap when tap-to-record is enabled in preferences; it flags the float window
     * as ready and records a preference.
     */
    private void enableRecordingMode() {
        DuRecorderModules.markFloatWindowReady();
        AppPreferences.getInstance(appContext).setInstallUpdateQueried(true);
    }

    /**
     * The bubble must exist before the menu, because createMenu anchors the menu to it through
     * ViewPositionHelper.
     */
    private void initAll() {
        createCenterView();
        createMenu();
    }

    private void createCenterView() {
        bubble = new CenterFloatingWindow(appContext);
        bubble.setOnClickListener(bubbleClickListener);
        FloatingDragCallback dragCallback = new FloatingDragCallback();
        dragCallback.attach(appContext, bubble);
        dragCallback.setTarget(bubble);
        bubble.setDragListener(dragCallback);
        // Starts invisible; showOrRestore or showWindowAt makes it visible once it has been
        // positioned.
        bubble.setWindowVisibility(View.INVISIBLE);
    }

    private void createMenu() {
        Resources res = appContext.getResources();
        int buttonSize = res.getDimensionPixelSize(
                com.dorvito.capturefree.recorder.R.dimen.durec_sub_action_button_size);

        FrameLayout.LayoutParams subActionButtonLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // One builder is reused for all four buttons; each build() takes whatever content was set
        // last, so the tools button gets its own layout params with the toolbox margin instead of
        // the shared content margin.
        SubActionButton.Builder builder = new SubActionButton.Builder(appContext);
        builder.setBackgroundDrawable(res.getDrawable(
                com.dorvito.capturefree.recorder.R.drawable.durec_float_sub_button_bg_selector))
                .setLayoutParams(subActionButtonLp);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int contentMargin = res.getDimensionPixelSize(
                com.dorvito.capturefree.recorder.R.dimen.durec_sub_action_button_content_margin);
        contentParams.setMargins(contentMargin, contentMargin, contentMargin, contentMargin);

        recordImage = new ImageView(appContext);
        toolTip = new RecordToggleImageView(appContext);
        toolsImage = new ImageView(appContext);
        liveImage = new ImageView(appContext);
        recordImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_rec_start_selector);
        toolsImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_tools_selector);
        liveImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_live_selector);

        recordButton = builder.setContent(recordImage, contentParams).build();
        videoButton = builder.setContent(toolTip, contentParams).build();
        liveButton = builder.setContent(liveImage, contentParams).build();

        FrameLayout.LayoutParams toolsLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int toolsMargin = res.getDimensionPixelSize(
                com.dorvito.capturefree.recorder.R.dimen.durec_sub_action_button_content_toolbox_margin);
        toolsLp.setMargins(toolsMargin, toolsMargin, toolsMargin, toolsMargin);
        toolsButton = builder.setContent(toolsImage, toolsLp).build();

        recordButton.setOnClickListener(buttonClickListener);
        recordButton.setId(com.dorvito.capturefree.recorder.R.id.float_window_record_button_id);
        videoButton.setOnClickListener(buttonClickListener);
        videoButton.setId(com.dorvito.capturefree.recorder.R.id.float_window_video_button_id);
        toolsButton.setOnClickListener(buttonClickListener);
        toolsButton.setId(com.dorvito.capturefree.recorder.R.id.float_window_tools_button_id);
        liveButton.setOnClickListener(buttonClickListener);
        liveButton.setId(com.dorvito.capturefree.recorder.R.id.float_window_live_button_id);

        // These starting angles are provisional: updateMenuAngles recomputes them from the current
        // edge and item count before each showWindowAt opens the menu.
        int[] arcAngles = WindowGeometry.computeArcAngles(1);

        // The record and live items are kept as MenuItem fields so toggleRecordItem can remove and
        // re-add the record entry later; the menu is built with record, video and tools only.
        recordMenuItem = new FloatingActionMenu.MenuItem(recordButton,
                recordButton.getLayoutParams().width,
                recordButton.getLayoutParams().height);
        liveMenuItem = new FloatingActionMenu.MenuItem(liveButton,
                liveButton.getLayoutParams().width,
                liveButton.getLayoutParams().height);
        floatingMenu = new FloatingActionMenu.Builder(appContext)
                .addItem(recordMenuItem)
                .addItem(videoButton,
                        videoButton.getLayoutParams().width,
                        videoButton.getLayoutParams().height)
                .addItem(toolsButton,
                        toolsButton.getLayoutParams().width,
                        toolsButton.getLayoutParams().height)
                .setStartAngle(arcAngles[0])
                .setEndAngle(arcAngles[1])
                .setListener(new MenuListener() {
                    @Override
                    public void onOpened() {
                        Logger.info("FloatingWindowManager", "menu opened");

                        // The bubble is made unclickable during opening and closing and clickable
                        // again once settled, so a tap mid-animation cannot start a second
                        // transition.
                        bubble.setWindowClickable(true);
                        toolTip.updateState();
                        // Guides are anchored to the live button views; onClosed dismisses them,
                        // so guides appear only while the menu is fully open.
                        FloatingWindowGuideManager.showGuides(appContext, new FloatingWindowGuideManager.GuideViewProvider() {
                            @Override
                            public View getCoinAnchor() {
                                return recordButton;
                            }

                            @Override
                            public View getScreenshotAnchor() {
                                return toolsButton;
                            }

                            @Override
                            public View getLiveAnchor() {
                                return liveButton;
                            }
                        });
                    }

                    @Override
                    public void onOpening() {
                        Logger.info("FloatingWindowManager", "menu opening");
                        bubble.setWindowClickable(false);
                    }

                    @Override
                    public void onClosed() {
                        Logger.info("FloatingWindowManager", "menu closed");
                        bubble.setWindowClickable(true);
                        toolTip.clearState();
                        FloatingWindowGuideManager.dismissGuides();
                    }

                    @Override
                    public void onClosing() {
                        Logger.info("FloatingWindowManager", "menu closing");
                        bubble.setWindowClickable(false);
                    }
                })
                .setAnchor(new ViewPositionHelper(bubble))
                .build();
    }

    /**
     * Changes the menu only when the record service reports audio as not allowed. on=true removes
     * the record item and on=false reinserts it at index 0, its original first slot. The item
     * count feeds updateMenuRadius and updateMenuAngles, so the next showWindowAt lays out the arc
     * for the new number of items.
     */
    public void toggleRecordItem(boolean on) {
        if (recordService == null) {
            return;
        }
        boolean allow = recordService.isAudioAllowed();
        if (on) {
            if (!allow) {
                floatingMenu.removeItem(recordMenuItem);
            }
        } else {
            if (!allow) {
                floatingMenu.addItem(0, recordMenuItem);
            }
        }
    }

    /**
     * Reuses one Point across calls. A saved position is used only when both coordinates are
     * non-negative; otherwise the bubble goes to the right edge (max X minus its width) at half
     * the screen height, for example y = 1000 on a 2000-pixel-tall screen.
     */
    private Point computeStartPoint() {
        if (lastPosition == null) {
            lastPosition = new Point();
        }
        Pair<Integer, Integer> pos = getSavedPosition();

        if (pos.first >= 0 && pos.second >= 0) {
            lastPosition.x = pos.first;
            lastPosition.y = pos.second;
        } else {
            lastPosition.x = bubble.getMaxX() - bubble.getWidth();
            lastPosition.y = WindowGeometry.getScreenHeight(appContext) / 2;
        }

        return lastPosition;
    }

    /**
     * One listener serves all four sub-buttons and dispatches by view identity. Clicks during a
     * menu transition are dropped, and after any handled click the auto-hide timer is restarted.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FloatingWindowUtils.onUserTouch();
            // Checked before the transition test because isServiceMissing also restarts the app
            // when the service is gone.
            if (isServiceMissing()) {
                return;
            }
            if (floatingMenu.isTransitioning()) {
                return;
            }
            if (view == recordButton) {
                onRecordClick();
            } else if (view == videoButton) {
                onVideoClick();
            } else if (view == toolsButton) {
                onToolsClick();
            } else if (view == liveButton) {
                onLiveClick();
            }
            setTimerActive(false);
        }
    };

    /**
     * Tapping the bubble toggles the menu: while live mode is active only a toast is shown, and
     * taps are ignored while the bubble is marked unclickable or the menu is animating.
     */
    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            FloatingWindowUtils.onUserTouch();
            if (AppConfig.liveActive) {
                ToastUtils.showLong(R.string.Base_Widget_AppCompat_SearchView_ActionBar);
                return;
            }
            if (!bubble.isClickableState()) {
                return;
            }
            if (floatingMenu.isTransitioning()) {
                return;
            }
            if (isMenuOpen()) {
                floatingMenu.setMenuOpen(true);
                floatingController.reportHide();
            } else {
                // A shrunken bubble is expanded first so the menu opens around the full-size
                // button.
                if (bubble.isLittleShown()) {
                    bubble.expandToFull();
                }

                // Clicks stay disabled until showWindowThen's callback runs, which also sends the
                // open reports.
                bubble.setWindowClickable(false);
                showWindowThen(true, new Runnable() {
                    @Override
                    public void run() {
                        bubble.setWindowClickable(true);
                        floatingController.reportOpen();
                        ReportEvents.clickRecordOpen();
                    }
                });
            }

            // Runs on both the open and close paths: it counts the click, restarts the idle timer
            // and keeps the bubble full size.
            floatingController.reportMainClick();
            setTimerActive(false);
            bubble.expandToFull();
        }
    };

    /**
     * Unlike release, this keeps listeners and the singleton; it only hides the bubble, closes the
     * menu and stops the timer, so a later applyBundle can restore the window.
     */
    public void hideMenu() {
        resetMenu();
        if (autoHideTimer != null) {
            autoHideTimer.stop();
        }
    }

    /**
     * Order matters: the timer is stopped and listeners removed before the views are hidden, so no
     * tick or record callback touches the window while it is being torn down. The dismissed flag
     * is written to preferences last.
     */
    public void release() {
        if (autoHideTimer != null) {
            autoHideTimer.stop();
        }

        if (recordService != null) {
            recordService.removeTimeListener(durationListener);
            recordService.removeStateListener(recordEventListener);
            recordService = null;
        }

        if (floatingStateManager != null) {
            floatingStateManager.removeListener(screenshotListener);
            floatingStateManager = null;
        }

        resetMenu();

        // Taken under the same lock as getInstance so a concurrent getInstance does not return the
        // instance being released.
        synchronized (FloatingWindowManager.class) {
            if (instance != null) {
                instance = null;
            }
        }

        AppPreferences.getInstance(appContext).setFloatWindowDismissed(true);
    }

    /**
     * Both views are null-checked, so this is harmless before initAll has completed.
     */
    private void resetMenu() {
        if (bubble != null) {
            bubble.hide();
        }

        if (floatingMenu != null) {
            floatingMenu.setMenuOpen(false);
            floatingMenu.dismiss();
        }
    }

    /**
     * Places and attaches the bubble. If the bubble is not yet attached the menu window is shown
     * at the target point first; x of -1 keeps the bubble's current position. The bubble is sized
     * from a dimension resource, attached, then faded to full alpha over 400 ms.
     */
    private void layoutAt(int x, int y) {
        if (bubble != null) {
            if (!bubble.isAttached()) {
                floatingMenu.showAt(x, y);
            }

            if (x != -1) {
                bubble.setPosition(x, y);
            }

            bubble.prepare();

            int mainButtonSize = appContext.getResources().getDimensionPixelSize(
                    com.calrevel.R.dimen.tv_header_title);
            bubble.setWidth(mainButtonSize);
            bubble.setHeight(mainButtonSize);

            bubble.attach();
            // If the bubble was clickable before the fade it is made unclickable for the 400 ms
            // animation and restored in the end action, so taps during the fade are ignored.
            final boolean expanded = bubble.isClickableState();
            if (expanded) {
                bubble.setWindowClickable(false);
            }
            bubble.windowAnimate().alpha(1f).setDuration(400)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (expanded) {
                                bubble.setWindowClickable(true);
                            }
                        }
                    })
                    .start();
        }

        // Attaching counts as activity, so the idle clock starts over.
        if (autoHideTimer != null) {
            autoHideTimer.restart();
        }
    }

    /**
     * The recordService null check separates first-time setup from restore. Setup registers the
     * state and time listeners, creates the timer, lays the bubble out at the start point and then
     * either opens the menu or just shows the bubble; updateButtons(6) syncs both icon groups with
     * the current record state.
     */
    private void showOrRestore(boolean openMenu, boolean roundShape) {
        if (recordService == null) {
            recordService = ScreenRecordManager.getInstance(appContext);
            recordService.setSource("window_record");
            recordService.addStateListener(recordEventListener);
            recordService.addTimeListener(durationListener);
            autoHideTimer = new AutoHideTimer();
            Point point = computeStartPoint();
            layoutAt(point.x, point.y);
            // layoutAt must run first because showAndAttach places the menu relative to the
            // bubble's position.
            if (openMenu) {
                showAndAttach();
            } else {
                bubble.setWindowVisibility(View.VISIBLE);
                bubble.setWindowClickable(true);
            }
            floatingStateManager = ScreenshotManager.getInstance(appContext);
            floatingStateManager.addListener(screenshotListener);
            updateButtons(6);
        } else {
            floatingMenu.showAt(bubble.getX(), bubble.getY());
            bubble.updateTime(recordService.getRecordedTime(), true);
            if (roundShape) {
                bubble.expandToFull();
            } else {
                bubble.shrinkToLittle();
            }
            if (isCenterAttached()) {
                setTimerActive(false);
                if (openMenu && !floatingMenu.isTransitioning()) {
                    showAndAttach();
                }
            }
        }
    }

    /**
     * Both shape helpers re-enter this manager through GlobalFloatWindowManager with window id 2,
     * passing the "shape" key that applyBundle reads.
     */
    private void openRoundShape() {
        Bundle args = new Bundle();
        args.putBoolean("shape", true);
        GlobalFloatWindowManager.show(appContext, 2, args);
    }

    private void openSquareShape() {
        Bundle args = new Bundle();
        args.putBoolean("shape", false);
        GlobalFloatWindowManager.show(appContext, 2, args);
    }

    /**
     * Returns 1 when there is no service, so a missing service behaves like state 1, the state in
     * which a record click starts recording.
     */
    private int getRecordState() {
        ScreenRecordManager service = recordService;
        if (service == null) {
            return 1;
        }
        return service.getState();
    }


    /**
     * Branches on the record state: 1 starts a recording and launches the camera dialog, 5 pauses
     * and 6 resumes; any other code does nothing. Each handled branch calls setMenuExpanded(true)
     * on the menu.
     */
    private void onRecordClick() {
        if (isServiceMissing()) return;

        int state = getRecordState();
        if (state == 1) {
            recordService.startRecord();
            setMenuExpanded(true);
            CameraDialogLauncher.launch(appContext);
        } else if (state == 5) {
            recordService.pauseRecording();
            setMenuExpanded(true);
            floatingController.reportScreenshotClick();
            floatingController.reportRecordPause();
        } else if (state == 6) {
            recordService.resumeRecording();
            setMenuExpanded(true);
            floatingController.reportRucClick();
            floatingController.reportRecordContinue();
        }
    }

    /**
     * With usage access the list comes from UsageAccessUtils, and isCurrent chooses package names
     * over class names. Without it the list holds at most one entry, the top package, and is empty
     * when that lookup returns null.
     */
    private List<String> loadAppPackages(int duration, boolean isCurrent) {
        List<String> packageList;
        if (UsageAccessUtils.hasUsageAccess(appContext)) {
            if (isCurrent) {
                packageList = UsageAccessUtils.getUsedPackages(appContext, duration);
            } else {
                packageList = UsageAccessUtils.getUsedClassNames(appContext, duration);
            }
        } else {
            String packageName = PackageUtils.getTopPackage(DuRecorderApplication.getAppContext());
            packageList = new ArrayList<>(1);
            if (packageName != null) {
                packageList.add(packageName);
            }
        }

        return packageList;
    }

    /**
     * The same button acts on the record state: in state 1 it opens the local videos screen,
     * unless a splash ad is shown instead; in every other state it stops the recording and
     * schedules the stop-time report.
     */
    private void onVideoClick() {
        if (isServiceMissing()) return;

        int state = getRecordState();
        if (state == 1) {
            SplashAdManager.checkAndShow(appContext, adShown -> {
                if (!adShown) {
                    HomeActivity.start(appContext, "localVideos");
                }
            });
            setMenuExpanded(true);
            floatingController.reportLocalVideos();
            ReportBatchHelper.reportLocalVideosClick();
        } else {
            recordService.stopRecord();
            setMenuExpanded(true);
            floatingController.reportRecordStop();
            ReportEvents.clickRecordStop("record_window");
            StopTimeReporter.scheduleStopReport("window");
            ReportBatchHelper.reportRecordStopClick();
        }
    }

    private void onToolsClick() {
        ToolboxDialog.show(appContext);
        setMenuExpanded(true);
        Analytics.logKeyValue("record_details", "record_tools", "window");
        ReportEvents.clickRecordTools("record_window");
        ReportBatchHelper.reportToolsClick();
    }

    private void onLiveClick() {
        setMenuExpanded(true);
        LiveReport.reportRecordWindowClick();
        LiveStartHelper.startLiveWithChecks(appContext, "window");
    }

    /**
     * Returns true and restarts the whole app (quit then launch) when the record service reference
     * is null, so every caller must stop handling its click on true.
     */
    private boolean isServiceMissing() {
        if (recordService == null) {
            Logger.debug("FloatingWindowManager",
                    "float window mDuRecordService is null");
            Analytics.logKeyValueFlag("record_details", "floatwindow_state_exception", null,
                    true);
            DuRecorderModules.quitApp(DuRecorderApplication.getAppContext());
            DuRecorderModules.launchApp(DuRecorderApplication.getAppContext(), true);
            return true;
        }
        return false;
    }

    /**
     * Called on each duration change; false here, unlike the true used by updateButtons and
     * showOrRestore, is the bubble's flag for an ordinary tick.
     */
    ScreenRecordManager.TimeListener durationListener = new ScreenRecordManager.TimeListener() {
        @Override
        public void onTimeChanged(long dt) {
            bubble.updateTime(dt, false);
        }
    };

    /**
     * mask is a bit set: bit 2 updates the record icon, bubble text and blinking, and bit 4
     * switches the video button between start and stop icons. Callers pass 6 (2|4) to refresh
     * both. For example, in state 6 with bit 2 set the record image shows the continue icon, the
     * bubble shows the time and blinks.
     */
    private void updateButtons(int mask) {
        int state = getRecordState();

        if (recordService != null) {
            long dt = recordService.getRecordedTime();
            bubble.updateTime(dt, true);
        }
        if ((mask & 2) == 2) {
            if (state == 5) {
                recordImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_rec_pause_selector);
                bubble.showTimeText();
                bubble.setBlinking(false);
            } else if (state == 1) {
                recordImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_rec_start_selector);
                bubble.showIconView();
                bubble.setBlinking(false);
            } else if (state == 6) {
                recordImage.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_float_rec_continue_selector);
                bubble.showTimeText();
                bubble.setBlinking(true);
            }
        }

        // Any state other than 1 shows the stop icon, so a countdown or paused recording can also
        // be stopped from this button.
        if ((mask & 4) == 4) {
            if (state == 1) {
                toolTip.showStartIcon();
            } else {
                toolTip.showStopIcon();
            }
        }

        if (autoHideTimer != null) {
            autoHideTimer.restart();
        }
    }

    /**
     * Adjusts the base drag behaviour: moving, settling and the base end-of-drag handling only run
     * in state 1 and outside live mode, so the bubble stays put while a recording is active.
     */
    class FloatingDragCallback extends FloatingWindow.DragListener {

        @Override
        public void onDragStart(WindowManager.LayoutParams layoutParams) {
            // true pauses the auto-hide timer and undims the bubble for the whole drag; onRelease
            // restarts it.
            setTimerActive(true);
            // An open or opening menu is collapsed before the bubble moves, since the arc would
            // otherwise be left at the old position.
            if (floatingMenu.isOpened() || floatingMenu.isOpening()) {
                floatingMenu.animateToggle(true, true);
            }

            bubble.expandToFull();
            floatingController.reportRecordMove();
            FloatingWindowUtils.onDragStart();
            ReportEvents.dragRecordWindow();
        }

        @Override
        public void onRelease() {
            if (bubble != null) {
                // The position is written to preferences on every release, and computeStartPoint
                // reads it back on the next first-time setup.
                savePosition(bubble.getX(), bubble.getY());
            }

            setTimerActive(false);
        }

        @Override
        public void onDragEnd(WindowManager.LayoutParams layoutParams) {
            // Outside state 1, or with live mode active, the base end-of-drag handling is skipped;
            // the timer is restarted and the layout refreshed instead.
            if (getRecordState() != 1 || AppConfig.liveActive) {
                onDetach();
                if (bubble != null) {
                    bubble.refreshLayout();
                }
            } else {
                super.onDragEnd(layoutParams);
            }
        }

        @Override
        public void onDragMove(final WindowManager.LayoutParams layoutParams) {
            // Posted to the menu's view queue so the menu follows the bubble after the window move
            // has been applied; the state is read inside the runnable so it reflects the state at
            // the time it runs.
            floatingMenu.post(new Runnable() {
                @Override
                public void run() {
                    int state = getRecordState();

                    floatingMenu.updatePosition();
                    if (state == 1 && !AppConfig.liveActive) {
                        FloatingDragCallback.super.onDragMove(layoutParams);
                    }
                }
            });
        }

        @Override
        public void onTouchMove(float dx, float dy) {
            if (AppConfig.liveActive) {
                return;
            }
            super.onTouchMove(dx, dy);
        }

        @Override
        public void onSettleStart() {
            if (getRecordState() == 1 && !AppConfig.liveActive) {
                super.onSettleStart();
            }
        }

        @Override
        public void onSettleEnd() {
            if (getRecordState() == 1 && !AppConfig.liveActive) {
                super.onSettleEnd();
            }
        }

        @Override
        public void onTap() {
            // With tap-to-record enabled in preferences a tap calls enableRecordingMode; otherwise
            // it quits the app. Both paths send the exit report.
            if (AppPreferences.getInstance(appContext).isTapToRecordEnabled()) {
                enableRecordingMode();
            } else {
                DuRecorderModules.quitApp(DuRecorderApplication.getAppContext());
            }
            floatingController.reportExit();
        }

        @Override
        public void onDetach() {
            setTimerActive(false);
        }
    }

    private void showAndAttach() {
        showWindowAt(false, true, null);
    }

    /**
     * Always attaches; animate controls the menu's opening animation and onFinish runs once the
     * menu has been asked to show or, when no move is needed, right away.
     */
    private void showWindowThen(boolean animate, Runnable onFinish) {
        showWindowAt(animate, true, onFinish);
    }

    private void showWindowAt(final boolean animate, final boolean attach,
                              final Runnable onFinish) {

        // Does nothing while the menu is already open, so repeated taps cannot stack a second
        // show.
        if (isMenuOpen()) {
            return;
        }

        // Radius and angles are recalculated first because adjustToEdge reads the new radius and
        // the arc depends on the current edge and item count.
        updateMenuRadius();
        updateMenuAngles();
        // When the bubble is too close to a screen edge for the arc to fit, it is moved first and
        // the menu opens in the settle callback after the move.
        boolean needRockAnimation = adjustToEdge(new FloatingWindow.SettleCallback() {
            @Override
            public void onSettleEnd() {
                bubble.setWindowClickable(true);
                bubble.setWindowVisibility(View.VISIBLE);

                floatingMenu.show(animate, attach);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });

        // No move needed: the menu is shown after a 50 ms delay, but onFinish runs immediately, so
        // it can run before the menu is visible.
        if (!needRockAnimation) {
            bubble.setWindowClickable(true);
            bubble.postWindowDelayed(new Runnable() {
                @Override
                public void run() {
                    bubble.setWindowVisibility(View.VISIBLE);
                    floatingMenu.show(animate, attach);
                }
            }, 50);

            if (onFinish != null) {
                onFinish.run();
            }
        }
    }

    /**
     * Keeps the full arc on screen. reach is the menu radius plus half the bubble width. For
     * example with radius 200 and width 100, reach is 250; on an edge other than 0 or 3 a centre Y
     * of 120 moves the bubble to y = 200, and on a 2000-pixel screen a centre Y above 1750 moves
     * it to y = 1700. Returns true only when a move started.
     */
    private boolean adjustToEdge(FloatingWindow.SettleCallback onFinish) {
        Context context = appContext;
        int radius = floatingMenu.getRadius();
        int halfSize = (int) ((float) bubble.getWidth() / 2);
        int reach = radius + halfSize;

        int centerX = bubble.getX() + halfSize;
        int centerY = bubble.getY() + halfSize;
        int edge = bubble.getEdge();

        // Edges other than 0 and 3 are checked along Y; edges 0 and 3 are checked along X.
        if (edge != 0 && edge != 3) {
            if (centerY < reach) {
                bubble.moveToY(reach - halfSize, onFinish);
                return true;
            }
            if (centerY > WindowGeometry.getScreenHeight(context) - reach) {
                bubble.moveToY(WindowGeometry.getScreenHeight(context) - reach - halfSize, onFinish);
                return true;
            }
        } else {
            if (centerX < reach) {
                bubble.moveToX(reach - halfSize, onFinish);
                return true;
            }
            if (centerX > WindowGeometry.getScreenWidth(context) - reach) {
                bubble.moveToX(WindowGeometry.getScreenWidth(context) - reach - halfSize, onFinish);
                return true;
            }
        }

        return false;
    }

    private void setMenuExpanded(boolean expanded) {
        floatingMenu.setMenuOpen(expanded);
    }

    private void updateMenuAngles() {
        int itemCount = floatingMenu.getItemCount();
        int[] arcAngles = WindowGeometry.computeArcAnglesByStep(bubble.getEdge(), itemCount);
        if (floatingMenu != null) {
            floatingMenu.setStartAngle(arcAngles[0]);
            floatingMenu.setEndAngle(arcAngles[1]);
        }
    }

    private void updateMenuRadius() {
        int itemCount = floatingMenu.getItemCount();
        int radius = WindowGeometry.calcCenterButtonOffset(appContext.getResources(), itemCount);
        floatingMenu.setRadius(radius);
    }

    /**
     * Static and package-visible, so position saving does not need an instance; both coordinates
     * go to app-wide preferences.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    private static void storePosition(int x, int y) {
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setFloatWindowX(x);
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setFloatWindowY(y);
    }

    private static Pair<Integer, Integer> getSavedPosition() {
        return new Pair<Integer, Integer>(
                AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getFloatWindowX(),
                AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getFloatWindowY());
    }

    /**
     * Idle watcher that reuses one Handler message (what = 1) as a 1-second heartbeat.
     * handleMessage always re-queues the next tick, so it runs until stop removes the message. The
     * Handler binds to the looper of the thread that creates the timer.
     */
    private class AutoHideTimer {
        private long lastTickTime = -1;
        private Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    tick();
                }

                sendEmptyMessageDelayed(1, 1000);
            }
        };

        /**
         * Construction starts the heartbeat immediately.
         */
        AutoHideTimer() {
            restart();
        }

        /**
         * Marks the current time as the last activity, replaces any queued tick with one 1 second
         * away and restores full alpha.
         */
        void restart() {
            lastTickTime = System.currentTimeMillis();

            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
            lastTickTime = System.currentTimeMillis();

            setBubbleDimmed(false);
        }

        void stop() {
            handler.removeMessages(1);
        }

        /**
         * Acts only with a service and a visible bubble. With the menu open for over 5000 ms it
         * calls setMenuOpen(true) and dims; in the full-alpha state after 2000 ms it dims and, on
         * a nonzero edge, moves aside. Each action resets lastTickTime so it does not repeat every
         * second.
         */
        private void tick() {
            if (recordService == null) {
                return;
            }

            if (!bubble.isWindowShown()) {
                return;
            }

            if (getState() == 0) {
                if (isTimedOut(5000)) {
                    floatingMenu.setMenuOpen(true);
                    setBubbleDimmed(true);

                    if (bubble.getEdge() != 0) {
                        bubble.moveAside();
                        bubble.refreshLayout();
                    }

                    lastTickTime = System.currentTimeMillis();
                }
                return;
            }

            if (getState() == 1) {
                if (isTimedOut(2000)) {
                    setBubbleDimmed(true);
                    if (bubble.getEdge() != 0) {
                        bubble.moveAside();
                    }
                    bubble.refreshLayout();
                    lastTickTime = System.currentTimeMillis();
                }
                return;
            }

            // The dimmed-state branch below applies only during recording; after 3000 ms on a
            // nonzero edge it reopens the window through a shape helper.
            if (!recordService.isRecording()) {
                return;
            }

            if (getState() == 2 && bubble.getEdge() != 0 && isTimedOut(3000)) {
                if (bubble.getEdge() == 0) {
                    openRoundShape();
                } else {
                    openSquareShape();
                }
                lastTickTime = System.currentTimeMillis();
            }
        }

        // 0: menu open, 1: normal, 2: dimmed, 3: collapsed, 4: hidden
        private int getState() {
            // Checks run in priority order: an open menu is state 0 even if the bubble is hidden.
            if (floatingMenu.isOpened()) {
                return 0;
            }

            if (!bubble.isWindowShown()) {
                return 4;
            }

            if (isCenterCollapsed()) {
                return 3;
            }

            if (bubble.getWindowAlpha() == 1.0F) {
                return 1;
            }
            if (bubble.getWindowAlpha() == 0.5F) {
                return 2;
            }

            // Any alpha other than exactly 1.0 or 0.5, such as partway through the dim animation,
            // counts as state 1.
            return 1;
        }

        private boolean isCenterCollapsed() {
            return bubble.isLittleShown();
        }

        /**
         * Dimming animates to half alpha over 300 ms, while undimming snaps straight back to full
         * alpha.
         */
        void setBubbleDimmed(boolean dimmed) {
            if (dimmed) {
                bubble.windowAnimate().alpha(0.5F).setDuration(300).start();
            } else {
                bubble.setWindowAlpha(1f);
            }
        }

        /**
         * Strictly greater: with a 2000 ms limit, exactly 2000 ms since the last tick does not yet
         * count as timed out.
         */
        private boolean isTimedOut(long intervalInMillis) {
            return System.currentTimeMillis() - lastTickTime > intervalInMillis;
        }
    }

    /**
     * true means the user is interacting: ticks are stopped and the bubble is undimmed. false
     * restarts the idle clock. It does nothing until the timer, bubble and menu all exist.
     */
    private void setTimerActive(boolean active) {
        if (autoHideTimer == null || bubble == null || floatingMenu == null) {
            return;
        }
        if (active) {
            autoHideTimer.stop();
            autoHideTimer.setBubbleDimmed(false);
        } else {
            autoHideTimer.restart();
        }
    }


    /**
     * Delayed repositioning after a rotation. cancel() sets a flag so an older task still in the
     * queue becomes a no-op when a newer one replaces it.
     */
    private class AdjustPositionTask implements Runnable {

        private final int targetY;
        private final int targetX;
        boolean cancelled = false;

        public AdjustPositionTask(int x, int y) {
            targetX = x;
            targetY = y;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            // Skipped when the bubble has been detached in the meantime; otherwise the bubble is
            // shown at the target, the arc recomputed for its edge and setMenuExpanded(false)
            // called on the menu.
            if (bubble.isAttached()) {
                bubble.showWindow(targetX, targetY);

                updateMenuAngles();
                setMenuExpanded(false);
                // A shrunken bubble is re-shown through a shape helper, round on edge 0 and square
                // otherwise.
                if (bubble.isLittleShown()) {
                    if (bubble.getEdge() == 0) {
                        openRoundShape();
                    } else {
                        openSquareShape();
                    }
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    ScreenRecordManager.RecordStateListener recordEventListener = new ScreenRecordManager.RecordStateListener() {
        @Override
        public void onCountdownStart() {
        }

        // Result 0 is reported as a granted projection; the window is reopened in round shape for
        // every result.
        @Override
        public void onProjectionResult(int result) {
            if (result == 0) {
                ReportBatchHelper.reportProjectionGranted();
            }

            openRoundShape();
        }

        @Override
        public void onRecordStopping() {
            hideMenu();
        }

        @Override
        public void onRecordStarting() {
        }

        // Clears the global in-progress flag at once and defers the UI work through
        // ThreadUtils.post; the posted block rechecks the service because release may have cleared
        // it first.
        @Override
        public void onRecordPaused() {
            AppConfig.recordInProgress = false;

            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (isServiceMissing()) return;

                    SceneGuideChecker.stopPolling(appContext);
                    toggleRecordItem(true);
                    bubble.resetTime();

                    // The preference picks between reopening the round window and hiding the menu
                    // before icons are refreshed.
                    if (AppPreferences.getInstance(appContext).isSystemWindowWarningShown()) {
                        openRoundShape();
                    } else {
                        hideMenu();
                    }
                    updateButtons(6);
                }
            });

            floatingController.reportRecordQuality();
            SystemUICrashChecker.resolveCrash();
        }

        @Override
        public void onRecordResumed() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    updateButtons(6);
                }
            });
        }

        @Override
        public void onRecordInterrupted() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // The menu is closed only if it was open, then both icon groups are refreshed.
                    if (floatingMenu.isOpened()) {
                        floatingMenu.setMenuOpen(false);
                    }
                    updateButtons(6);
                }
            });
        }

        @Override
        public void onRecordError() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    toggleRecordItem(false);
                    openRoundShape();
                    updateButtons(6);
                }
            });
        }

        // A file path counts as success only when non-empty. An exception takes priority over
        // success; with no exception and no path a toast is shown and the file-null report carries
        // the code.
        @Override
        public void onRecordFinished(int code, final String recordFile, final long duration, final Exception err) {
            SceneShareManager.onRecordingFinished(appContext);
            ThreadUtils.post(() -> {
                toggleRecordItem(false);
                SceneGuideChecker.startPolling(appContext);
                openRoundShape();
                updateButtons(6);
                boolean success = !TextUtils.isEmpty(recordFile);
                if (err != null) {
                    showRecordError(err, success);
                } else if (success) {
                    handleFinishedRecord(code, recordFile, duration);
                } else {
                    ToastUtils.showLong(appContext, appContext.getString(R.string.Widget_MaterialComponents_Chip_Action));
                    floatingController.reportFileNull(code);
                }
            });
        }

        // Runs off the UI thread. The apps used during recording are joined with a trailing "->",
        // so ["a","b"] gives "a->b->". From a window widened by 10000 the first and last entries
        // that differ, case-insensitively, from this app's package are picked; for [own, x, y]
        // that is x and y. If every entry is this app, first and last end up as this app's
        // package.
        private void reportAttachedApps(final long duration, final String recordFile) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    Context context = DuRecorderApplication.getAppContext();
                    AttachTracker.getInstance(context).beginTracking();
                    List<String> packages = loadAppPackages((int) duration, false);
                    if (packages.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (String pkg : packages) {
                            sb.append(pkg + "->");
                        }

                        floatingController.reportAppsInRecording(sb.toString());
                    }

                    List<String> current = loadAppPackages((int) duration + 10000, true);
                    String first = "", last = "";
                    for (int i = 0; i < current.size(); i++) {
                        first = current.get(i);
                        if (!appContext.getApplicationInfo().packageName.equalsIgnoreCase(first)) {
                            break;
                        }
                    }

                    for (int i = current.size() - 1; i >= 0; i--) {
                        last = current.get(i);
                        if (!appContext.getApplicationInfo().packageName.equalsIgnoreCase(last)) {
                            break;
                        }
                    }

                    // With an empty list both stay "" and nothing is logged; tracking still ends
                    // so the begin/end pair stays balanced.
                    if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
                        floatingController.reportAppUsed(first + ":" + last);
                        AttachTracker.getInstance(context).logKeyValue(recordFile,
                                "attach_app_first", first);
                        AttachTracker.getInstance(context).logKeyValue(recordFile,
                                "attach_app_last", last);
                    }
                    AttachTracker.getInstance(context).endTracking();
                }
            });
        }

        // The finish code chooses an extra prompt: 1 timeout toast, 2 no-space dialog, 5 a toast
        // deferred until the user unlocks, 7 low-battery dialog. The result screen opens unless
        // the code is 9 or a GIF recording is running.
        private void handleFinishedRecord(int code, String recordFile, long duration) {
            reportAttachedApps(duration, recordFile);
            if (code == 1) {
                showMessageRes(com.dorvito.capturefree.recorder.R.string.durec_stop_timeout);
            } else if (code == 2) {
                showNoSpaceDialog();
            } else if (code == 5) {
                registerUserPresentReceiver();
            } else if (code == 7) {
                showLowBatteryDialog(com.dorvito.capturefree.recorder.R.string.durec_low_power_to_stop_record);
            }

            if (code != 9 && !GifFloatWindowManager.isRecording()) {
                RecordResultActivity.startVideoResult(appContext, recordFile);
            }
            floatingController.reportRecordTime(duration);
            // A missing file reports size 0. 4294967295 is 2^32 - 1 bytes, so any file of that
            // size or larger is reported as over the 4 GB limit.
            File file = new File(recordFile);
            long recorderFileSize = 0;
            if (file.exists()) {
                recorderFileSize = file.length();
            }
            floatingController.reportRecordFinish(code, duration, recorderFileSize);
            if (recorderFileSize >= 4294967295L) {
                floatingController.reportSaveOver4g();
            }
        }

        // encoded tells whether a file path came back despite the error. A FileTooLargeException,
        // directly or as the immediate cause, wins over that; otherwise the saved-file message or
        // a generic stop error is shown.
        private void showRecordError(Exception err, boolean encoded) {
            if ((err instanceof ExceptionUtil.FileTooLargeException)
                    || (err.getCause() != null && err.getCause() instanceof ExceptionUtil.FileTooLargeException)) {
                // Shown to the user as "4GB" in the message format.
                int maxSize = 4;
                LowBatteryDialog dialog =
                        new LowBatteryDialog(appContext, appContext.getString(
                                com.dorvito.capturefree.recorder.R.string.durec_record_file_too_large_dialog_msg,
                                maxSize + "GB"));
                dialog.setTitle("录制文件过大提示").show();
                floatingController.reportStopByExceed4g();
            } else if (encoded) {
                LowBatteryDialog dialog =
                        new LowBatteryDialog(appContext, appContext.getString(
                                com.dorvito.capturefree.recorder.R.string.durec_record_error_msg_of_succeed_save_file));
                dialog.setTitle("录制失败").show();
                floatingController.reportErrorVideoSaved();
            } else {
                String msg = appContext.getString(com.dorvito.capturefree.recorder.R.string.durec_stop_record_error);
                String cause = err.getMessage();

                // The message is lowercased before matching, so "Permission" also matches; only an
                // IOException qualifies for the permission check, while "error_file_not_exist"
                // matches for any exception type.
                if (!TextUtils.isEmpty(cause)) {
                    cause = cause.toLowerCase();
                    String app = appContext.getString(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);

                    if ((err instanceof IOException) && cause.contains("permission")) {
                        msg = appContext.getString(com.dorvito.capturefree.recorder.R.string.durec_need_camera_permission, app);
                    } else if (cause.contains("error_file_not_exist")) {
                        msg = appContext.getString(com.dorvito.capturefree.recorder.R.string.durec_need_camera_permission, app);
                    }
                }

                showMessage(msg);
            }
        }

        // One-shot: the receiver stays registered until the first ACTION_USER_PRESENT, then shows
        // the message and unregisters itself. Each call registers a separate receiver.
        private void registerUserPresentReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        showMessageRes(R.string.ThemeOverlay_AppCompat_Dark);
                        appContext.unregisterReceiver(this);
                    }
                }
            }, filter);
        }

        private void showMessageRes(int msgRes) {
            String msg = appContext.getString(msgRes);
            showMessage(msg);
        }

        private void showMessage(String msg) {
            ToastUtils.show(appContext, msg);
        }

        private void showNoSpaceDialog() {
            NoSpaceDialog dialog = new NoSpaceDialog(appContext);
            dialog.show();
        }

        private void showLowBatteryDialog(int msgRes) {
            LowBatteryDialog dialog = new LowBatteryDialog(appContext, msgRes);
            dialog.setTitle("低电量提示").show();
        }

        // On rotation the bubble is repositioned, setMenuOpen(false) is called on the menu and,
        // when the camera window is enabled, the camera is told the new orientation.
        @Override
        public void onOrientationChanged(int orientation) {
            Logger.info("FloatingWindowManager", "orientation changed");

            if (bubble == null) {
                return;
            }
            adjustForOrientation();
            floatingMenu.setMenuOpen(false);
            boolean isCameraEnabled = CameraPreferences.getInstance(appContext).isEnabled();
            if (isCameraEnabled) {
                CameraWindowController.getInstance(appContext).setOrientation(orientation);
            }
        }

        // Targets the right edge at half the new screen height. Only a visible attached bubble is
        // hidden and moved, 500 ms later, and a pending task is cancelled first so quick
        // successive rotations apply only the last.
        private void adjustForOrientation() {
            int x = WindowGeometry.getScreenWidth(appContext) - bubble.getWidth();
            int y = WindowGeometry.getScreenHeight(appContext) * 1 / 2;

            if (bubble.isAttached() && bubble.isWindowShown()) {
                bubble.setWindowVisibility(View.INVISIBLE);

                if (pendingAdjust != null) {
                    pendingAdjust.cancel();
                }

                pendingAdjust = new AdjustPositionTask(x, y);
                ThreadUtils.postDelayed(pendingAdjust, 500);
            }
        }
    };
    /**
     * Shared between adjustForOrientation and the queued task so a newer rotation can cancel an
     * older one.
     */
    private AdjustPositionTask pendingAdjust;


    /**
     * Static, so it holds no reference to a manager instance; it hides window 2 while a screenshot
     * is taken and shows it again with no arguments afterwards.
     */
    private static ScreenshotManager.ScreenshotListener screenshotListener
            = new ScreenshotManager.ScreenshotListener() {
        @Override
        public void onScreenshotStart(Context context) {
            GlobalFloatWindowManager.hide(2);
        }

        @Override
        public void onScreenshotEnd(Context context) {
            GlobalFloatWindowManager.show(context, 2, null);
        }
    };
}
