/*
 * Shows and drives a draggable floating bubble that controls a live broadcast, with a circular
 * menu of stop, pause, comment and tools buttons. show() builds the views once and places the
 * bubble at the saved or default spot. On a fresh start it also registers the screenshot listener,
 * the streamer's network listener and the live-state observer; suspend() only detaches the views,
 * while release() removes those registrations and clears the singleton. Live state from
 * LiveStateHolder sets the paused flag and the pause icon, and a handler redraws the elapsed live
 * time, less paused time, every 200 ms. An auto-hide helper polls once a second to fade, shrink or
 * collapse the bubble after idle periods, and the drag callbacks pause and restart it.
 */
package com.dorvito.screen.recorder.main.live.common.ui.center;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveSettings;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.NetworkQuality;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.LiveToolsBox;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.share.ShareDispatcher;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.MulticastLiveToolsDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.FloatingActionMenu;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.MenuListener;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.ViewPositionHelper;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.view.ContentFrameLayout;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxDialog;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * One manager exists at a time through getInstance. Every non-static field lives only until
 * release() nulls the instance, after which getInstance builds a new manager with empty view
 * fields.
 */
public class LiveFloatWindowManager {
    private static final String TAG = "LiveFloatWindowManager";

    /**
     * Passed as x to updatePosition by show() when the bubble is resuming or already started, so
     * the window keeps the coordinates it had.
     */
    private static final int POSITION_UNSET = -1;

    /**
     * Visual states that AutoHideHelper.currentState derives from the menu and the content alpha;
     * tick() applies a separate timeout to each.
     */
    private static final int STATE_EXPANDED = 0;
    private static final int STATE_FULLSHOWN = 1;
    private static final int STATE_HALFSHOWN = 2;
    private static final int STATE_SUBMENU = 3;
    private static final int STATE_DISMISSED = 4;

    /**
     * The two codes go to different handlers (TimerHandler and the auto-hide handler), so each
     * only has to be unique within its own handler.
     */
    private static final int MSG_TIMER_UPDATE = 69;
    private static final int  MSG_AUTO_HIDE_TIMER = 1;

    /**
     * Cleared by release(), so later static calls such as onConfigurationChanged and
     * setCommentEnabled become no-ops until a new instance is created.
     */
    private static LiveFloatWindowManager instance;
    /**
     * Set by the first show() and cleared by release(); while true, later shows keep the current
     * position instead of loading the saved one.
     */
    private boolean started = false;
    /**
     * Mirrors the streamer state reported to liveStateObserver; togglePause reads it to choose
     * between pause and resume, and TimerHandler freezes the displayed time while it is true.
     */
    private boolean paused = false;
    /**
     * Set by suspend() so the next show() re-attaches the views without registering the listeners
     * a second time.
     */
    private boolean suspended = false;

    private Context appContext;

    private FloatDragListener floatCallback;
    private View.OnClickListener mainClickListener;
    private AutoHideHelper autoHideHelper;
    private LiveFloatCenterView floatView;
    private FloatingActionMenu circleMenu;
    /**
     * Reused buffer that computeInitialPosition fills and returns; callers read x and y right
     * away.
     */
    private Point lastPosition;
    private ContentFrameLayout stopButton;
    private ContentFrameLayout commentButton;
    private ContentFrameLayout toolsButton;
    private ContentFrameLayout pauseButton;

    /**
     * Kept as fields because their images are swapped later: the comment icon by the comment
     * toggle, the pause icon by pause and resume events.
     */
    private ImageView commentIcon;
    private ImageView pauseIcon;

    /**
     * Shared by all four sub-buttons and dispatched by the identity of the clicked view. Clicks
     * during a menu transition are dropped so an opening or closing animation is not disturbed.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (circleMenu.isTransitioning()) {
                return;
            }
            // Collapses the menu before the action runs (and hides the timer through toggleMenu),
            // so every button closes the menu whatever it does next.
            toggleMenu(true);
            if (v == stopButton) {
                onStopClick();
            } else if (v == commentButton) {
                toggleComment();
            } else if (v == toolsButton) {
                onToolsClick();
            } else if (v == pauseButton) {
                togglePause();
            }
        }
    };

    /**
     * Receives the string from the account callback source registered in updateLiveState and shows
     * it as the avatar, falling back to the default small icon. It also re-enables taps on the
     * bubble.
     */
    private StringCallback avatarCallback = new StringCallback() {
        @Override
        public void onData(String s) {
            if (floatView != null) {
                floatView.setContentClickable(true);
                floatView.showAvatar(s, R.drawable.durec_live_default_icon_small);
            }
        }
    };

    /**
     * Package-level entry point used by the drag listener; the two coordinates are stored as
     * separate settings.
     */
    static void storePosition(int x, int y) {
        persistPosition(x, y);
    }

    /**
     * Static, like its listener, so the screenshot hook outlives any single view. show() adds it
     * on a fresh start and release() removes it and clears this field.
     */
    private static com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager floatWindowHost;
    /**
     * Hides global floating windows for the length of a screenshot. The same flag value goes to
     * hide and show, so the windows hidden at the start are the ones restored at the end.
     */
    private static com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager.ScreenshotListener hostCallback = new com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager.ScreenshotListener() {
        @Override
        public void onScreenshotStart(Context context) {
            GlobalFloatWindowManager.hide(16);
        }

        @Override
        public void onScreenshotEnd(Context context) {
            GlobalFloatWindowManager.show(context, 16, null);
        }
    };

    private boolean dialogShowing = false;
    /**
     * Base for the live clock, set from elapsedRealtime in updateLiveState. That clock is
     * monotonic, so changes to the wall clock do not move the displayed time.
     */
    private long startTime = 0;
    private long displayTime;
    /**
     * Sum of completed pause intervals, subtracted from the elapsed time; pauseStartTime holds 0
     * when no pause is in progress.
     */
    private long pausedDuration = 0;
    private long pauseStartTime = 0;

    private Handler timerHandler;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds it in updateLiveState. Each update removes pending copies before re-posting
     * itself 200 ms later, so at most one loop runs. While paused, displayTime is not recomputed
     * and the frozen value is redrawn. Example: startTime 10000, now 70000 and pausedDuration
     * 15000 give 45000 ms.
     */
    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMER_UPDATE && floatView != null) {
                removeMessages(MSG_TIMER_UPDATE);
                if (!paused) {
                    displayTime = SystemClock.elapsedRealtime() - startTime - pausedDuration;
                }
                floatView.updateLiveTime(displayTime);
                sendEmptyMessageDelayed(MSG_TIMER_UPDATE, 200);
            }
        }
    }

    /**
     * A null or STOPPED state tears down the clock and menu; LIVING and PAUSED drive the pause UI;
     * any other state is ignored.
     */
    private Observer<LiveStreamer.State> liveStateObserver = state -> {

        if (state == null || state == LiveStreamer.State.STOPPED) {
            onLiveStopped();
            return;
        }

        if (state == LiveStreamer.State.LIVING) {
            // The check must come before paused is cleared, so only a real transition out of a
            // pause adds the paused interval and restores the icon.
            if (paused) {
                showResumedState();
            }
            paused = false;
        } else if (state == LiveStreamer.State.PAUSED) {
            // The flag is set before showPausedState so the timer freezes at once; showPausedState
            // records when the pause began.
            paused = true;
            showPausedState();
        }

    };

    /**
     * Only shows a long toast for BAD or GOOD quality. Other quality values and the network
     * argument are ignored.
     */
    private LiveStreamer.NetworkStatusListener networkStatusListener = (quality, network) -> {
        if (quality == NetworkQuality.BAD) {
            ToastUtils.showLong(R.string.durec_network_status_poor);

        } else if (quality == NetworkQuality.GOOD){
            Logger.d(TAG, "REC SUCCESS.");
            ToastUtils.showLong(R.string.durec_live_recon_success);
        }
    };

    /**
     * Polls once a second for as long as tick() returns true. lastActionTime is the baseline for
     * every timeout, and each action that fires resets it. After tick() returns false the loop
     * stays stopped until restartTimer is called.
     */
    private class AutoHideHelper {

        private long lastActionTime = -1;
        private Handler handler;

        AutoHideHelper() {
            // Bound to the looper of the constructing thread, so the helper must be built on a
            // looper thread; show() does this.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_AUTO_HIDE_TIMER && tick()) {
                        sendEmptyMessageDelayed(MSG_AUTO_HIDE_TIMER, 1000);
                    }
                }
            };

            // The helper starts counting as soon as it is created.
            restartTimer();
        }

        /**
         * Resets the idle baseline and replaces any pending tick, so repeated calls never start a
         * second polling loop.
         */
        void restartTimer() {
            lastActionTime = System.currentTimeMillis();
            handler.removeMessages(MSG_AUTO_HIDE_TIMER);
            handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TIMER, 1000);
            lastActionTime = System.currentTimeMillis();
        }

        void stopTimer() {
            handler.removeMessages(MSG_AUTO_HIDE_TIMER);
        }

        /**
         * Returns whether polling should continue. Example: in STATE_FULLSHOWN with 2500 ms since
         * the last action, isTimedOut(2000) passes, the content fades to half alpha and the
         * baseline resets, so the next tick sees STATE_HALFSHOWN and waits another 3000 ms before
         * refreshLayout.
         */
        private boolean tick() {

            // Polling ends while the content is hidden.
            if (!floatView.isContentShown()) {
                return false;
            }

            int state = currentState();
            // With an edge value of 0 the view is scaled back and polling continues; on any other
            // edge polling stops here.
            if (state == STATE_SUBMENU) {
                if (floatView.getEdge() == 0) {
                    floatView.restoreScale();
                    return true;
                }
                return false;
            }

            if (state == STATE_EXPANDED) { // if expanded
                // Closes the menu, then fades the content and minimizes it when the edge is not 0.
                if (isTimedOut(5000)) {
                    toggleMenu(true);
                    setTransparent(true);
                    if (floatView.getEdge() != 0) {
                        floatView.minimize();
                    }
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }

            if (state == STATE_FULLSHOWN) { // full shown
                if (isTimedOut(2000)) {
                    setTransparent(true);
                    if (floatView.getEdge() != 0) {
                        floatView.minimize();
                    }
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }

            if (state == STATE_HALFSHOWN) { // half shown
                if (floatView.getEdge() == 0) {
                    return false;
                }
                // refreshLayout removes pending ticks, but returning true makes handleMessage
                // queue a new one, so polling goes on.
                if (isTimedOut(3000)) {
                    refreshLayout();
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }

            return true;
        }

        /**
         * Order matters: an open menu counts as expanded whatever the alpha. The alpha comparisons
         * are exact, and 0.5f is only reached once the 300 ms fade has finished. A mid-fade value
         * such as 0.7 falls through to STATE_FULLSHOWN.
         */
        private int currentState() {

            if (circleMenu.isOpened()) {
                return STATE_EXPANDED;
            }

            if (!floatView.isContentShown()) {
                return STATE_DISMISSED;
            }

            if (isSubMenuOpen()) {
                return STATE_SUBMENU;
            }

            // check content alpha
            if (floatView.getContentAlpha() == 1f) {
                return STATE_FULLSHOWN;
            }

            if (floatView.getContentAlpha() == 0.5f) {
                return STATE_HALFSHOWN;
            }

            return STATE_FULLSHOWN; // default to fullshown
        }

        private boolean isSubMenuOpen() {
            return floatView.isHalfShown();
        }

        /**
         * Fading out is animated over 300 ms; restoring full opacity is immediate, so currentState
         * sees 1f on the next tick.
         */
        void setTransparent(boolean trans) {
            if (trans) {
                floatView.getContentAnimator().alpha(0.5f).setDuration(300).start();
            } else {
                floatView.setContentAlpha(1f);
            }
        }

        /**
         * The comparison is strict and measured against lastActionTime from the wall clock.
         */
        private boolean isTimedOut(long timeoutMs) {
            return (System.currentTimeMillis() - lastActionTime) > timeoutMs;
        }

    }

    /**
     * Bound to the floating window in createFloatView. While a drag runs, auto-hide is paused and
     * the menu closes without animation. When the position is confirmed, it is saved and the idle
     * countdown starts again.
     */
    class FloatDragListener extends FloatingWindow.DragListener {

        @Override
        public void onDragStarted(WindowManager.LayoutParams params) {
            setAutoHide(true);
            toggleMenu(false);
            floatView.showFullSize(true);
        }

        @Override
        public void onDragEnded(WindowManager.LayoutParams params) {
            // Posted so the menu recomputes its position after the window has applied the final
            // drag layout.
            circleMenu.post(new Runnable() {
                @Override
                public void run() {
                    if (circleMenu != null) {
                        circleMenu.updatePosition();
                    }
                }
            });
        }

        @Override
        public void onPositionConfirmed() {
            floatView.restoreScale();
            if (floatView != null) {
                // Saves the dropped coordinates, so computeInitialPosition puts the bubble back
                // here on the next fresh show.
                storePosition(floatView.getX(), floatView.getY());
            }
            setAutoHide(false);
        }
    }

    /**
     * Only the application context is kept, so the singleton never holds on to an Activity.
     */
    private LiveFloatWindowManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context matters only on the call that creates the instance; later calls ignore it.
     */
    public static LiveFloatWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LiveFloatWindowManager.class) {
                if (instance == null) {
                    instance = new LiveFloatWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Steps run in order: build the views once, create the auto-hide helper, position and expand
     * the bubble, and mark it started. Only a fresh start then registers the external listeners.
     */
    public void show() {

        initViews();

        if (autoHideHelper == null) {
            autoHideHelper = new AutoHideHelper();
        }

        // Resumes and repeated shows keep the current coordinates; only the first show of an
        // instance reads the saved or default position.
        if (suspended || started) {
            updatePosition(POSITION_UNSET, POSITION_UNSET);
        } else {
            Point position = computeInitialPosition();
            updatePosition(position.x, position.y);
        }

        started = true;

        // A resume stops here because the listeners added at the first show were never removed by
        // suspend().
        if (suspended) {
            suspended = false;
            return;
        }

        floatWindowHost = ScreenshotManager.getInstance(appContext);
        floatWindowHost.addListener(hostCallback);

        // The network listener and live-state observer added here are the ones release() removes.
        LiveController.getLiveStream().addStatusListener(networkStatusListener);
        LiveStateHolder.addObserver(liveStateObserver);

        // Scene-guide polling is paused while the bubble is shown and restarted in release().
        SceneGuideChecker.stopPolling(appContext);
    }

    /**
     * Hides the bubble and menu but keeps listeners, handlers and the started flag, so show() can
     * bring it back in the same place.
     */
    public void suspend() {
        suspended = true;
        if (floatView != null) {
            floatView.detach();
        }
        if (circleMenu != null) {
            circleMenu.setMenuOpen(false);
            circleMenu.dismiss();
        }
    }

    /**
     * Undoes show(): removes the listeners, detaches the views, stops both timers, unhooks the
     * screenshot listener and restarts scene-guide polling. The instance is cleared last, so the
     * next getInstance builds a fresh manager.
     */
    public void release() {

        LiveStreamer streamer = LiveController.getLiveStream();
        if (streamer != null) {
            streamer.removeStatusListener(networkStatusListener);
        }
        LiveStateHolder.removeObserver(liveStateObserver);

        if (floatView != null) {
            floatView.detach();
        }

        if (circleMenu != null) {
            circleMenu.setMenuOpen(false);
            circleMenu.dismiss();
        }

        if (autoHideHelper != null) {
            autoHideHelper.stopTimer();
            autoHideHelper = null;
        }

        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER_UPDATE);
        }

        if (floatWindowHost != null) {
            floatWindowHost.removeListener(hostCallback);
            floatWindowHost = null;
        }

        SceneGuideChecker.startPolling(appContext);

        started = false;
        suspended = false;
        instance = null;
    }

    /**
     * Valid only after show() has built the menu; circleMenu is null before that.
     */
    public boolean isExpanded() {
        return circleMenu.isOpened();
    }

    /**
     * Static, so it reads the application context from the application class rather than from an
     * instance.
     */
    private static void persistPosition(int x, int y) {
        LiveSettings.getInstance(DuRecorderApplication.getAppContext()).setPositionX(x);
        LiveSettings.getInstance(DuRecorderApplication.getAppContext()).setPositionY(y);
    }

    /**
     * Returns the raw stored pair; computeInitialPosition treats a negative coordinate as unset.
     */
    private static Pair<Integer, Integer> loadPosition() {
        return new Pair<>(LiveSettings.getInstance(DuRecorderApplication.getAppContext()).getPositionX(), LiveSettings.getInstance(DuRecorderApplication.getAppContext()).getPositionY());
    }


    /**
     * Runs once per instance. updateLiveState is called from here, so the live clock base and the
     * platform flags are read only on the first show of each instance.
     */
    private void initViews() {
        if (floatView != null) { // init only once
            return;
        }

        // createFloatView must run first because the menu anchors to floatView. initMenu must run
        // before updateLiveState, which sets commentIcon.
        createFloatView();
        initMenu();
        updateLiveState();
    }

    private void createFloatView() {

        floatView = new LiveFloatCenterView(appContext);
        if (floatCallback == null) {
            floatCallback = new FloatDragListener();
            // The drag listener is bound to this window before being set on it below.
            floatCallback.setWindow(floatView);
        }
        if (mainClickListener == null) {
            // Taps on the bubble are dropped while the content is unclickable (during menu
            // transitions or a snap) or the menu is animating. An open toolbox dialog is
            // dismissed, and while the recorder is recording a toast is shown instead of opening
            // the menu.
            mainClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!floatView.isContentClickable()) {
                        return;
                    }

                    if (circleMenu.isTransitioning()) {
                        return;
                    }

                    if (ToolboxDialog.isShowing()) {
                        ToolboxDialog.dismiss();
                    }

                    if (FloatingWindowManager.getInstance(appContext).isRecording()) {
                        ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar);
                        return;
                    }

                    onMainButtonClick();
                }
            };
        }
        floatView.setDragListener(floatCallback);
        floatView.setContentClickListener(mainClickListener);
    }

    /**
     * POSITION_UNSET keeps the current coordinates. Only x is checked, so y is ignored with it.
     * The content is made clickable here, so a platform without an avatar (RTMP) can open the menu.
     */
    private void updatePosition(int x, int y) {
        if (floatView != null) {

            // The menu is placed at the given coordinates only while the bubble is detached, which
            // is the case on the first show and after suspend; those coordinates may be
            // POSITION_UNSET.
            if (!floatView.isAttached()) {
                circleMenu.showAt(x, y);
            }

            if (x != POSITION_UNSET) {
                floatView.setPosition(x, y);
            }

            floatView.reset();
            // The same dimension is used for width and height, so the bubble stays square;
            // snapToEdgeIfNeeded relies on this when it uses half the width as the radius on both
            // axes.
            int size = appContext.getResources().getDimensionPixelSize(com.calrevel.R.dimen.tv_header_title);
            floatView.setWidth(size);
            floatView.setHeight(size);
            floatView.updateLayout();

            if (!floatView.isContentClickable()) {
                floatView.setContentClickable(true);
            }
            floatView.expand();
        }

        // Showing counts as an interaction: the idle baseline resets and full opacity returns.
        if (autoHideHelper != null) {
            autoHideHelper.restartTimer();
            autoHideHelper.setTransparent(false);
        }
    }

    /**
     * Uses the saved position only when both coordinates are non-negative. Otherwise x is 0 and y
     * is half the screen height plus 30; for example, a screen height of 1920 gives y 990.
     */
    private Point computeInitialPosition() {
        if (lastPosition == null) {
            lastPosition = new Point();
        }

        Pair<Integer, Integer> position = loadPosition();
        if (position.first >= 0 && position.second >= 0) {
            lastPosition.x = position.first;
            lastPosition.y = position.second;
        } else {
            lastPosition.x = 0;
            lastPosition.y = WindowGeometry.getScreenHeight(appContext) / 2 + 30;
        }

        return lastPosition;
    }

    /**
     * Buttons are built first because the circle menu adds them as items.
     */
    private void initMenu() {
        initSubButtons();
        initCircleMenu();
    }

    /**
     * One builder is reused for all four buttons; each build() takes the content set just before
     * it and shares the same size and margin layout params.
     */
    private void initSubButtons() {
        Resources res = appContext.getResources();

        int buttonSize = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        ContentFrameLayout.Builder itemBuilder = new ContentFrameLayout.Builder(appContext);
        Drawable buttonBackground = res.getDrawable(R.drawable.durec_float_sub_button_bg_selector);
        itemBuilder.setBackground(buttonBackground).setLayoutParams(buttonLayoutParams);

        // Set content
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        int margin = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
        contentLayoutParams.setMargins(margin, margin, margin, margin);

        ImageView stopIcon = new ImageView(appContext);
        commentIcon = new ImageView(appContext);
        ImageView toolsIcon = new ImageView(appContext);
        pauseIcon = new ImageView(appContext);

        stopIcon.setImageResource(R.drawable.durec_livefloat_stoplive_selector);
        commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
        toolsIcon.setImageResource(R.drawable.durec_livefloat_tools_selector);
        pauseIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);

        stopButton = itemBuilder.setContent(stopIcon, contentLayoutParams).build();
        // Replaces the selector background given by the builder.
        stopButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        stopButton.setOnClickListener(buttonClickListener);

        commentButton = itemBuilder.setContent(commentIcon, contentLayoutParams).build();
        commentButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        commentButton.setOnClickListener(buttonClickListener);

        toolsButton = itemBuilder.setContent(toolsIcon, contentLayoutParams).build();
        toolsButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        toolsButton.setOnClickListener(buttonClickListener);

        pauseButton = itemBuilder.setContent(pauseIcon, contentLayoutParams).build();
        pauseButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        pauseButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Items are added in the order stop, pause, comment, tools. The comment button is left out for
     * the TAMAGO and RTMP platform types, so the menu has three or four items. The starting angles
     * are replaced by updateAngles on each snap. The listener makes the center unclickable while
     * the menu opens or closes.
     */
    private void initCircleMenu() {

        int[] angles = WindowGeometry.computeArcAngles(1);
        FloatingActionMenu.Builder menuBuilder = new FloatingActionMenu.Builder(appContext)
                .addItem(stopButton, stopButton.getLayoutParams())
                .addItem(pauseButton, pauseButton.getLayoutParams());
        if (!LiveController.isPlatform(LiveController.PlatformType.TAMAGO)
                &&
                !LiveController.isPlatform(LiveController.PlatformType.RTMP)) {

            menuBuilder.addItem(commentButton, commentButton.getLayoutParams());
        }

        menuBuilder.addItem(toolsButton, toolsButton.getLayoutParams())
                .setStartAngle(angles[0])
                .setEndAngle(angles[1])
                .setListener(new MenuListener() {
                    @Override
                    public void onOpened() {
                        floatView.setContentClickable(true);
                    }

                    @Override
                    public void onOpening() {
                        floatView.setContentClickable(false);
                    }

                    @Override
                    public void onClosed() {
                        floatView.setContentClickable(true);
                    }

                    @Override
                    public void onClosing() {
                        floatView.setContentClickable(false);
                    }
                })
                .setAnchor(new ViewPositionHelper(floatView));

        circleMenu = menuBuilder.build();
    }

    /**
     * Does nothing while the menu is open. Otherwise it fits radius and angles to the current item
     * count and edge, then moves the bubble inward if the menu would not fit. After a move, the
     * menu and callback appear once the window settles. Without one, the menu appears after 50 ms
     * but the callback runs at once.
     */
    private void snapToEdge(boolean animate, final Runnable callBack) {

        if (isExpanded()) {
            // do nothing
            return;
        }

        updateRadius();

        updateAngles();

        boolean needsRestore = snapToEdgeIfNeeded(new FloatingWindow.SettleCallback() {
            @Override
            public void onSettled() {
                floatView.setContentClickable(true);
                floatView.setContentVisibility(View.VISIBLE);

                circleMenu.show(animate, false);
                if (callBack != null) {
                    callBack.run();
                }
            }
        });

        // No move was needed, so no settle callback will fire and the visibility, menu and
        // callback are handled directly.
        if (!needsRestore) {
            floatView.setContentClickable(true);

            floatView.postContentDelayed(new Runnable() {
                @Override
                public void run() {
                    floatView.setContentVisibility(View.VISIBLE);
                    circleMenu.show(animate, false);
                }
            }, 50);

            if (callBack != null) {
                callBack.run();
            }
        }
    }

    /**
     * Acts only when the menu is open or opening, passing animate to setMenuOpen; either way the
     * live timer is hidden, so an open menu and the clock are never shown together.
     */
    private void toggleMenu(boolean animate) {

        if (circleMenu == null) {
            return;
        }

        if (circleMenu.isOpened() || circleMenu.isOpening()) {
            circleMenu.setMenuOpen(animate);
        }

        hideTimer();
    }

    /**
     * Clearing pending updates before the immediate send keeps a single 200 ms loop running.
     */
    private void startTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER_UPDATE);
            timerHandler.sendEmptyMessage(MSG_TIMER_UPDATE);
        }
        floatView.showTimeOnly();
    }

    private void hideTimer() {
        if (floatView != null) {
            floatView.hideTime();
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER_UPDATE);
        }
    }

    /**
     * The radius depends on the item count, which is three or four depending on the platform.
     */
    private void updateRadius() {
        int itemCount = circleMenu.getItemCount();
        circleMenu.setRadius(WindowGeometry.calcCenterButtonOffset(appContext.getResources(), itemCount));
    }

    /**
     * Angles depend on the current edge as well as the item count, so they are recomputed each
     * time the menu is about to open.
     */
    private void updateAngles() {
        if (circleMenu != null) {
            int itemCount = circleMenu.getItemCount();
            int[] angles = WindowGeometry.computeArcAnglesByStep(floatView.getEdge(), itemCount);
            circleMenu.setStartAngle(angles[0]);
            circleMenu.setEndAngle(angles[1]);
        }
    }

    /**
     * Works on the bubble's center (top-left plus half the width). Example: radius 200 and width
     * 120 give size 60 and requiredOffset 260; a center x of 100 is under 260, so the window moves
     * to x 200. Edge values 0 and 3 clamp along x, any other edge along y. Returns true only when
     * a move started, which later calls the callback.
     */
    private boolean snapToEdgeIfNeeded(FloatingWindow.SettleCallback callback) {

        Context context = appContext;

        int menuOffset = circleMenu.getRadius();
        int size = (int) ((float) floatView.getWidth() / 2);
        int requiredOffset = menuOffset + size;
        int x = floatView.getX() + size;
        int y = floatView.getY() + size;

        int edge = floatView.getEdge();
        if (edge == 0 || edge == 3) {
            if (x < requiredOffset) {
                floatView.moveToX(requiredOffset - size, callback);
                return true;
            } else if (x > WindowGeometry.getScreenWidth(context) - requiredOffset) {
                floatView.moveToX(WindowGeometry.getScreenWidth(context) - requiredOffset - size, callback);
                return true;
            }
        } else {
            if (y < requiredOffset) {
                floatView.moveToY(requiredOffset - size, callback);
                return true;
            } else if (y > WindowGeometry.getScreenHeight(context) - requiredOffset) {
                floatView.moveToY(WindowGeometry.getScreenHeight(context) - requiredOffset - size, callback);
                return true;
            }
        }

        return false;
    }

    /**
     * Halts the idle loop, then either scales the bubble back (edge value 0) or shrinks it against
     * its edge.
     */
    private void refreshLayout() {
        if (autoHideHelper != null) {
            autoHideHelper.stopTimer();
        }

        if (floatView.getEdge() == 0) {
            floatView.restoreScale();
        } else {
            floatView.shrinkToEdge();
        }
    }

    /**
     * true pauses the idle countdown, false restarts it; both restore full opacity. Does nothing
     * until the helper, view and menu all exist.
     */
    private void setAutoHide(boolean drag) {
        if (autoHideHelper == null || floatView == null || circleMenu == null) {
            return;
        }

        if (drag) {
            autoHideHelper.stopTimer();
            autoHideHelper.setTransparent(false);
        } else {
            autoHideHelper.restartTimer();
            autoHideHelper.setTransparent(false);
        }
    }

    /**
     * Static hook for configuration changes; does nothing when no instance exists.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (instance == null) {
            return;
        }

        instance.applyConfiguration(newConfig);
    }

    /**
     * Passes the new configuration to the view, collapses the menu without animation and restarts
     * the idle countdown.
     */
    private void applyConfiguration(Configuration newConfig) {
        Logger.d(TAG, "setScreenOrientation:");

        if (floatView != null) {
            floatView.onScreenOrientationChanged(newConfig);
        }

        toggleMenu(false);
        if (autoHideHelper != null) {
            autoHideHelper.restartTimer();
        }
    }

    /**
     * Resets the indicator and clock, then reads two platform flags. For RTMP or an unmatched
     * platform both stay false. It then passes the stream's extra string and the avatar callback
     * to the account source, and applies the flags to the panel controller.
     */
    private void updateLiveState() {
        updateNetworkStatus(NetworkQuality.GOOD);
        floatView.resetTime();
        floatView.hideTime();
        // Elapsed time counts from this moment, which is the first show of the instance.
        startTime = SystemClock.elapsedRealtime();

        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        timerHandler.removeMessages(MSG_TIMER_UPDATE);

        boolean comments = false;
        boolean stats = false;

        LiveSettings settings = LiveSettings.getInstance(appContext);

        if (settings != null) {
            if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
                YouTubeLiveSettings liveSettings = YouTubeLiveSettings.getInstance(appContext);
                comments = liveSettings.isLiveNotifyScreen();
                stats = liveSettings.isLiveNotifyLink();

            } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
                FbLivePrefs liveSettings = FbLivePrefs.getInstance(appContext);
                comments = liveSettings.isScreenNotify();
                stats = liveSettings.isSlideInNotify();

            } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
                TwitchPrefs liveSettings = TwitchPrefs.getInstance(appContext);
                comments = liveSettings.isNotifyStarted();
                stats = liveSettings.isLiveNotified();

            } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                MultiCastSettings liveSettings = MultiCastSettings.getInstance(appContext);
                comments = liveSettings.isLiveNotifyScreen();
                stats = liveSettings.isNotifyLiveStart();

            } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
                TamagoPrefs liveSettings = TamagoPrefs.getInstance(appContext);
                comments = liveSettings.isScreenShareEnabled();
                stats = liveSettings.isLiveSoundInEnabled();

            } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
                // empty branch
            }
        }

        StreamInfo streamInfo = LiveController.getCurrent();
        String viewerCount = streamInfo != null ? streamInfo.getExtra() : null;

        CallbackSource msgSource = LiveController.getAccountManager();

        // For multicast, the dispatcher receives the current selection before onText, so it works
        // with the right platforms.
        if (msgSource instanceof ShareDispatcher && streamInfo instanceof MulticastState) { // for multicast
            ((ShareDispatcher) msgSource).setPlatformSelection((MulticastState) streamInfo);
        }

        if (msgSource != null) {
            // viewerCount is null when there is no current stream.
            msgSource.onText(viewerCount);
            msgSource.setCallback(avatarCallback);
        }

        // Update UI: comments, stats
        LivePanelController uiController = LiveController.getUiController();
        if (uiController != null) {
            // The comments flag sets both the icon and whether the comment panels run, so they
            // start out consistent.
            if (comments) {
                commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
                uiController.start(DuRecorderApplication.getAppContext());

            } else {
                commentIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
                uiController.pausePanels(DuRecorderApplication.getAppContext());
            }

            if (stats) {
                uiController.showStats(DuRecorderApplication.getAppContext());
                // With stats shown, the status view is hidden for YouTube and multicast and
                // visible for every other platform.
                if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE) || LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                    uiController.updateStatus(View.GONE);
                } else {
                    uiController.updateStatus(View.VISIBLE);
                }
            } else {
                uiController.hideStats(DuRecorderApplication.getAppContext());
            }
        }
    }

    /**
     * Collapses an open menu. Otherwise it scales a half-shown bubble back, blocks taps, snaps the
     * bubble inward and then starts the clock. Both paths then restart the idle countdown and
     * restore the scale.
     */
    private void onMainButtonClick() {

        if (isExpanded()) {
            toggleMenu(true);
        } else {
            if (floatView.isHalfShown()) {
                floatView.restoreScale();
            }
            floatView.setContentClickable(false);
            // Taps stay disabled until the snap finishes, which prevents a second tap from
            // starting another snap.
            snapToEdge(true, new Runnable() {
                @Override
                public void run() {
                    startTimer();
                    floatView.setContentClickable(true);
                }
            });
        }

        setAutoHide(false);

        floatView.restoreScale();
    }

    /**
     * Reports the click and asks for confirmation. It then refreshes or dismisses each platform's
     * tools dialog, so none stays open over the prompt.
     */
    private void onStopClick() {

        LiveReport.reportFloatStop(getPlatformName(), "window");


        showStopDialog();

        com.dorvito.screen.recorder.main.live.platforms.youtube.tools.LiveToolsDialog.refresh();
        LiveToolsBox.refreshDialog();
        com.dorvito.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.dismiss();
        MulticastLiveToolsDialog.refreshDialog();
        com.dorvito.screen.recorder.main.live.platforms.tamago.ui.LiveToolsDialog.dismiss();
        com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.LiveToolsDialog.refreshDialog();
    }

    /**
     * dialogShowing stops a second prompt from stacking. The dismiss listener clears it whether
     * the dialog closes by a button or an outside tap.
     */
    private void showStopDialog() {
        if (dialogShowing) {
            return;
        }

        LiveToolsReporter.reportStopDialogShow();

        View contentView = LayoutInflater.from(appContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        TextView messageView = contentView.findViewById(R.id.emoji_title);
        messageView.setVisibility(View.GONE);
        messageView = contentView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_stop_live_prompt);

        CommonDialog dialog = new CommonDialog.Builder(appContext)
                .setView(contentView)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (d, which) -> {
                    stopLive();
                    d.dismiss();

                    LiveToolsReporter.reportStopDialogOkClick(getPlatformName());
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null)
                .setOnDismissListener((CommonDialog.OnDismissListener) dialog1 -> dialogShowing = false)
                .create();

        dialog.show();
        dialogShowing = true;
    }

    /**
     * Stops the stream, disconnects chat asynchronously and reports the stop under the current
     * platform's name. Nothing here changes the bubble; it is reset in onLiveStopped, which
     * liveStateObserver calls.
     */
    private void stopLive() {
        LiveStreamer streamer = LiveController.getLiveStream();
        if (streamer != null) {
            streamer.stopLive();
        }
        ChatServiceManager.getInstance().disconnectAsync();

        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            LiveReport.reportLiveStop("YouTube", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            LiveReport.reportLiveStop("Facebook", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            LiveReport.reportLiveStop("Twitch", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            LiveReport.reportLiveStop("multicast", "window");
            MulticastReport.reportStopLiveClick("live_float_window");
            ReportEvents.clickStopLiveFloat("multicast");

        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            LiveReport.reportLiveStop("Tamago", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            LiveReport.reportLiveStop("Rtmp", "window");
        }
    }

    /**
     * Flips the comment panels according to whether they are currently showing and updates the
     * icon. For YouTube, Facebook, Twitch and multicast it also saves the choice in the same
     * preference updateLiveState reads as the comments flag, so the next session starts the same
     * way. The notification is refreshed at the end.
     */
    private void toggleComment() {

        LivePanelController uiController = LiveController.getUiController();
        if (uiController == null) {
            return;
        }

        if (uiController.isPanelShowing()) {
            // Pause
            uiController.pausePanels(DuRecorderApplication.getAppContext());
            setCommentIcon(false);

            if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
                YouTubeLiveSettings.getInstance(appContext).setLiveNotifyScreen(false);
                LiveReport.reportLiveCommentClose("YouTube", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
                FbLivePrefs.getInstance(appContext).setScreenNotify(false);
                LiveReport.reportLiveCommentClose("Facebook", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(appContext).setNotifyStarted(false);
                LiveReport.reportLiveCommentClose("Twitch", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                MultiCastSettings.getInstance(appContext).setLiveNotifyScreen(false);
                LiveReport.reportLiveCommentClose("multicast", "window");
                MulticastReport.reportCommentClick(false);
            }

        } else {
            // Start
            uiController.start(DuRecorderApplication.getAppContext());
            setCommentIcon(true);

            if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
                YouTubeLiveSettings.getInstance(appContext).setLiveNotifyScreen(true);
                LiveReport.reportLiveCommentOpen("YouTube", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
                FbLivePrefs.getInstance(appContext).setScreenNotify(true);
                LiveReport.reportLiveCommentOpen("Facebook", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(appContext).setNotifyStarted(true);
                LiveReport.reportLiveCommentOpen("Twitch", "window");

            } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
                MultiCastSettings.getInstance(appContext).setLiveNotifyScreen(true);
                LiveReport.reportLiveCommentOpen("multicast", "window");
                MulticastReport.reportCommentClick(true);
            }

        }


        GlobalNotificationManager.getInstance(appContext).refreshNotification();
    }

    private void setCommentIcon(boolean enabled) {
        if (enabled) {
            commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
        } else {
            commentIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
        }
    }

    /**
     * Branches on the paused flag, which only liveStateObserver updates, so the icon and flag
     * change when the streamer reports the new state rather than here.
     */
    private void togglePause() {

        LiveStreamer streamer = LiveController.getLiveStream();

        if (!paused) {
            // Pause
            if (streamer != null) {
                streamer.pauseLive();
            }
            ToastUtils.show(R.string.durec_live_pause_prompt);

            LiveReport.reportLivePause("window");

            LiveReport.reportFloatPause(getPlatformName(), "window");

        } else {
            // Resume
            if (streamer != null) {
                streamer.resumeLive();
            }
            LiveReport.reportLiveContinue("window");
        }
    }

    /**
     * Opens the tools dialog of the current platform and sends two reports. The Facebook and
     * multicast dialogs receive the current StreamInfo cast to their own session type.
     */
    private void onToolsClick() {
        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            com.dorvito.screen.recorder.main.live.platforms.youtube.tools.LiveToolsDialog.show(appContext);
            LiveReport.reportFloatTools("YouTube", "window");

            LiveReport.reportLiveTools("YouTube", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            LiveToolsBox.show(appContext, (FacebookLiveSession) LiveController.getCurrent());
            LiveReport.reportFloatTools("Facebook", "window");

            LiveReport.reportLiveTools("Facebook", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            com.dorvito.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.show(appContext);
            LiveReport.reportFloatTools("Twitch", "window");

            LiveReport.reportLiveTools("Twitch", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {

            MulticastLiveToolsDialog.show(appContext, (MulticastState) LiveController.getCurrent());
            LiveReport.reportFloatTools("multicast", "window");

            LiveReport.reportLiveTools("multicast", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            com.dorvito.screen.recorder.main.live.platforms.tamago.ui.LiveToolsDialog.show(appContext);
            LiveReport.reportFloatTools("Tamago", "window");

            LiveReport.reportLiveTools("Tamago", "window");

        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.LiveToolsDialog.show(appContext);
            LiveReport.reportFloatTools("Rtmp", "window");

            LiveReport.reportLiveTools("Rtmp", "window");

        }
    }

    /**
     * Returns null when no platform type matches; the names match those used in the stop reports.
     */
    private String getPlatformName() {
        String platformName = null;
        if (LiveController.isPlatform(LiveController.PlatformType.YOUTUBE)) {
            platformName = "YouTube";

        } else if (LiveController.isPlatform(LiveController.PlatformType.FACEBOOK)) {
            platformName = "Facebook";

        } else if (LiveController.isPlatform(LiveController.PlatformType.TWITCH)) {
            platformName = "Twitch";

        } else if (LiveController.isPlatform(LiveController.PlatformType.MULTICAST)) {
            platformName = "multicast";

        } else if (LiveController.isPlatform(LiveController.PlatformType.TAMAGO)) {
            platformName = "Tamago";

        } else if (LiveController.isPlatform(LiveController.PlatformType.RTMP)) {
            platformName = "Rtmp";

        }
        return platformName;
    }

    /**
     * Static way to change only the comment icon. It does nothing without an instance and expects
     * show() to have built the buttons.
     */
    public static void setCommentEnabled(boolean enabled) {
        if (instance == null) {
            return;
        }
        instance.setCommentIcon(enabled);
    }

    /**
     * Maps GOOD, BAD and NODATA to status values 1, 2 and 3; the two poor cases also show a short
     * toast. Other values leave the view unchanged.
     */
    private void updateNetworkStatus(NetworkQuality quality) {
        if (floatView != null) {
            if (quality == NetworkQuality.GOOD) {
                floatView.setStatus(1);
            } else if (quality == NetworkQuality.BAD) {
                floatView.setStatus(2);
                ToastUtils.show(R.string.durec_network_status_poor);
            } else if (quality == NetworkQuality.NODATA) {
                floatView.setStatus(3);
                ToastUtils.show(R.string.durec_network_status_poor);
            }
        }
    }

    /**
     * Records when the pause began so showResumedState can add its length, and starts the
     * blinking.
     */
    private void showPausedState() {
        pauseStartTime = SystemClock.elapsedRealtime();

        pauseIcon.setImageResource(R.drawable.durec_livefloat_resume_selector);
        floatView.setBlinking(true);
    }

    /**
     * Example: a pause recorded at 50000 and a resume at 65000 add 15000 to pausedDuration. A
     * pauseStartTime of 0 means no pause was recorded, so nothing is added; it is cleared
     * afterwards.
     */
    private void showResumedState() {
        if (pauseStartTime > 0) {
            pausedDuration += (SystemClock.elapsedRealtime() - pauseStartTime);
        }
        pauseStartTime = 0;

        floatView.setBlinking(false);
        pauseIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);
    }

    /**
     * Hides the clock, closes an open menu, stops time updates and clears the paused flag so that
     * a later pause click sends a pause rather than a resume.
     */
    private void onLiveStopped() {
        if (floatView != null) {
            floatView.hideTime();
            if (circleMenu.isOpened()) {
                toggleMenu(true);
            }
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER_UPDATE);
        }

        paused = false;
    }

}
