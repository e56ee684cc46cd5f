/*
 * Lets the user drag live-stream overlay components across a full-screen preview and records where
 * each one ends up. onCreate reads the launch extras and hands them to a LocationPresenter; the
 * nested Builder writes those extras under the same keys. The presenter then calls back through
 * the LocationView methods to set the orientation, the background and the component views.
 * Dragging moves a view by raw touch deltas clamped to the screen. On release, its position is
 * sent to the presenter as a fraction of the real screen size. Local broadcasts mark the start and
 * end of the session, and onStop saves the locations and finishes the activity.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LiveComponentViewAdapter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LocationPresenter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout.LocationView;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout.SwitchDialog;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptions;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LiveComponentLocationActivity extends QuitReceiverActivity implements View.OnTouchListener, LocationView {

    /**
     * Usable screen height from DeviceRomUtils; while dragging, a component's bottom edge is
     * clamped to it.
     */
    private int maxHeight;
    private int maxWidth;
    private FontTextView saveButton;
    private ImageView toolsButton;
    private ImageView rotateButton;
    private FrameLayout componentContainer;
    /**
     * Built on the first setLocations call and reused afterwards; setViewVisible relies on it
     * already being set.
     */
    LiveComponentViewAdapter toolsOverlay;

    /**
     * Real screen size, used as the divisor when a dropped position is turned into ratios, and to
     * size the non-transparent background.
     */
    private int screenWidth;
    private int screenHeight;
    private LocationPresenter componentController;
    /**
     * Option set chosen by chooseToolsMode; it feeds the component adapter, the settings dialog
     * and the visibility of components 2 and 4 in onResume.
     */
    private LiveOptions toolsMode;
    private boolean liveState;

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    /**
     * Value of the launch extra "broadcasterState"; it selects the option set, is passed to
     * setLandscape and goes with every analytics report here.
     */
    private boolean broadcasterState = false;
    /**
     * Raw screen coordinates of the last touch event, so each move applies only the delta since
     * the previous event.
     */
    private int lastTouchX;
    private int lastTouchY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the completion broadcast sent in onStop, this marks the start of an
        // adjustment session for local receivers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_start_adjust_live_component_location"));
        Intent intent = getIntent();
        // Sizes are read before the presenter is built and the layout is inflated, since touch
        // clamping and setSwitches depend on them.
        readScreenSize();
        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        broadcasterState = intent.getBooleanExtra("broadcasterState", false);
        chooseToolsMode(broadcasterState);
        // The presenter gets each launch extra as read; setNews receives the screen-rotate flag,
        // which setLocations later reads back through isNews.
        componentController = new LocationPresenter.Builder()
                .setNews(intent.getBooleanExtra("key_screen_rotate", true))
                .setDonation(intent.getBooleanExtra("key_is_land", false))
                .setSubscription(intent.getBooleanExtra("transparent_bg", false))
                .setGoal(intent.getBooleanExtra("show_to_user", false))
                .setViewIds(intent.getIntegerArrayListExtra("key_view_id_list"))
                .setLandscape(broadcasterState)
                .build(this);
        setContentView(R.layout.live_component_location);
        // setLocations adds components into this container, so it is looked up before updateMode
        // gives the presenter a chance to call back.
        componentContainer = (FrameLayout) findViewById(R.id.component_container);
        bindButtons();
        componentController.updateMode();
        liveState = intent.getBooleanExtra("liveState", false);
        if (!liveState) {
            // Posted so it runs after the button is attached and laid out, which gives the guide
            // bubble a positioned anchor; skipped when the launch extra says the stream is live.
            toolsButton.post(() -> showGuide());
        }
    }

    /**
     * Picks the LiveOptionsNone set when broadcasterState is true and the LiveOptionsLimited set
     * otherwise; both are fetched and one is discarded.
     */
    private void chooseToolsMode(boolean broadcasterState) {
        LiveOptions streamerOptions = LiveOptionsNone.getOptions(this);
        LiveOptions supporterOptions = LiveOptionsLimited.getOptions(this);
        toolsMode = broadcasterState ? streamerOptions : supporterOptions;
    }

    /**
     * Fills both the usable and the real size fields; called again from onConfigurationChanged
     * because width and height swap between orientations.
     */
    private void readScreenSize() {
        maxHeight = DeviceRomUtils.getScreenHeight(this);
        maxWidth = DeviceRomUtils.getScreenWidth(this);
        screenWidth = DeviceRomUtils.getRealScreenWidth(this);
        screenHeight = DeviceRomUtils.getRealScreenHeight(this);
        Logger.log("LiveComponentPreviewActivity", "sw=" + screenWidth + ",sh=" + screenHeight);
    }

    private void bindButtons() {
        saveButton = (FontTextView) findViewById(R.id.btn_save);
        toolsButton = (ImageView) findViewById(R.id.btn_tools);
        rotateButton = (ImageView) findViewById(R.id.btn_screen_rotate);
        // Save only finishes the activity; the actual saving and the completion broadcast happen
        // in onStop.
        saveButton.setOnClickListener(v -> {
            finish();
            componentController.trackDone();
        });
        toolsButton.setOnClickListener(v -> {
            componentController.openSettings();
            LiveToolsReporter.reportPosAdjustLiveToolsClick(broadcasterState, liveState);
        });
        rotateButton.setOnClickListener(v -> {
            componentController.onResume();
            LiveToolsReporter.reportOrientationClick(broadcasterState, liveState);
        });
        // With this extra set, the settings dialog opens at once, without a tap on the tools
        // button.
        boolean autoShow = getIntent().getBooleanExtra("autoShowLiveToolsDialog", false);
        if (autoShow) {
            componentController.openSettings();
        }
    }

    /**
     * Shows the two-step guide at most once: it returns when the preference flag is off and clears
     * that flag after showing.
     */
    private void showGuide() {
        if (!AppPreferences.getInstance(getApplicationContext()).isLtalgEnabled()) {
            return;
        }
        GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(this);
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getString(R.string.durec_live_tools_display_location_tool_guide_text))
                .gravity(Gravity.LEFT)
                .anchor(toolsButton)
                .build());
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getString(R.string.durec_live_tools_display_location_orientation_guide_text))
                .gravity(Gravity.TOP)
                .anchor(rotateButton)
                .build());
        guideBubbleWindow.setTouchable(true);
        guideBubbleWindow.show();
        AppPreferences.getInstance(this).setLtalgEnabled(false);
    }

    @Override
    public void setMode(int mode) {
        // The mode value is passed straight through as an ActivityInfo orientation constant.
        setRequestedOrientation(mode);
    }

    @Override
    public void setSwitches(boolean transparent, boolean showToUser) {
        LinearLayout previewLayout = (LinearLayout) findViewById(R.id.component_preview);
        ImageView background = (ImageView) findViewById(R.id.iv_bg);
        if (!transparent) {
            background.setVisibility(View.VISIBLE);
            previewLayout.setBackgroundResource(com.calrevel.R.drawable.notification_bg_normal);
            if (!showToUser) {
                // The width keeps a 1080:1920 ratio to the real screen height, so a 2340 px tall
                // screen gives 2340*1080/1920 = 1316 px; the -1 height is MATCH_PARENT.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenHeight * 1080 / 1920, -1);
                params.gravity = Gravity.CENTER;
                background.setLayoutParams(params);
                background.setImageResource(R.drawable.durec_livefloat_live_pressed);
            } else {
                background.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                background.setImageResource(R.drawable.durec_livefloat_live_normal);
            }
        } else {
            background.setVisibility(View.GONE);
            previewLayout.setBackgroundResource(appstacks.message.R.drawable.msc_detail_textsize_retry_message);
        }

    }


    @Override
    public void resetView() {
        // Swaps between fixed landscape and fixed portrait; any other requested orientation, such
        // as unspecified, is left unchanged.
        int current = getRequestedOrientation();
        if (current == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (current == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void showSettings() {
        // A new dialog is built each time, on the current option set.
        new SwitchDialog(toolsMode).show(LiveComponentLocationActivity.this);
    }

    @Override
    public void setLocations(SparseArray<RectF> recordArray) {
        boolean rotate = componentController.isNews();
        if (toolsOverlay == null) {
            toolsOverlay = new LiveComponentViewAdapter(this, rotate, recordArray, toolsMode);
        } else {
            componentContainer.removeAllViews();
            toolsOverlay.setLocations(rotate, recordArray);
        }
        toolsOverlay.createComponents(view -> {
            // Only focusable component views get the drag listener; the others are added but
            // cannot be moved.
            if (view.isFocusable())
                view.setOnTouchListener(LiveComponentLocationActivity.this);
            componentContainer.addView(view);
        });
    }

    @Override
    public void setViewVisible(int id, boolean visible) {
        // Needs toolsOverlay, which exists only after the first setLocations call.
        toolsOverlay.setComponentVisible(id, visible);
    }

    /**
     * Receives local location-update broadcasts while the activity is started and forwards the
     * view id and visibility to the presenter.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_live_component_location".equals(intent.getAction())) {
                // A missing view_id extra falls back to component 1, and a missing view_visible
                // extra hides the component.
                int viewId = intent.getIntExtra("view_id", 1);
                boolean visible = intent.getBooleanExtra("view_visible", false);
                componentController.setViewVisible(viewId, visible);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so updates reach only a started
        // activity.
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the visibility of components 2 and 4 from the option flags each time the
        // screen resumes; component 4 gets true when either isAnyOptionSet or isFourthOptionSet is
        // true.
        componentController.setViewVisible(2,
                toolsMode.isThirdOptionSet());
        componentController.setViewVisible(4,
                toolsMode.isAnyOptionSet() || toolsMode.isFourthOptionSet());
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session: the receiver is removed first, then locations are
        // saved, the completion broadcast is sent, and finish keeps the activity from coming back
        // later.
        unregisterReceiver();
        componentController.saveLocation();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_complete_adjust_live_component_location"));
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("LiveComponentPreviewActivity", "configuration changed:" + newConfig.orientation);
        readScreenSize();
        // The presenter is told the new orientation after the screen size fields have been
        // refreshed.
        componentController.applyNews(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, consuming the event so the view keeps receiving the move and up
        // events of the same gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.log("LiveComponentPreviewActivity", "action down");
                // Raw coordinates are screen-based, so they stay steady while the view itself
                // moves under the finger.
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - lastTouchX;
                int dy = (int) event.getRawY() - lastTouchY;
                Logger.log("LiveComponentPreviewActivity", "action move dx:" + dx + ",dy:" + dy);
                // l/r are the left and right edges, b/t the top and bottom edges, kept inside the screen
                int l = v.getLeft() + dx;
                int b = v.getTop() + dy;
                int r = l + v.getWidth();
                // Clamping example: with maxWidth 1080, width 200 and a new left of 950, r = 1150,
                // so r becomes 1080 and l becomes 880; the top and bottom go through the same
                // steps against maxHeight.
                if (r >= maxWidth) {
                    r = maxWidth;
                    l = maxWidth - v.getWidth();
                }
                // Checked after the right edge, so a view wider than the screen ends up pinned to
                // the left.
                if (l <= 0) {
                    l = 0;
                    r = l + v.getWidth();
                }
                int t = b + v.getHeight();
                if (t >= maxHeight) {
                    t = maxHeight;
                    b = maxHeight - v.getHeight();
                }
                if (b <= 0) {
                    b = 0;
                    t = b + v.getHeight();
                }
                Logger.log("LiveComponentPreviewActivity", "l:" + l + ",r:" + r + ",t:" + b + ",b:" + t);
                // layout moves the view at once without a layout pass; the position is made
                // lasting on ACTION_UP.
                v.layout(l, b, r, t);
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The position is stored as a fraction of the real screen, so x = 540 on a 1080 px
                // wide screen gives 0.5, which can be reapplied at other sizes.
                float xRatio = v.getX() / screenWidth;
                float yRatio = v.getY() / screenHeight;
                // New layout params with margins at the dropped position keep the view there when
                // the container lays out again; a later layout pass would otherwise undo the
                // direct layout call.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
                lp.leftMargin = (int) v.getX();
                lp.topMargin = (int) v.getY();
                v.setLayoutParams(lp);
                // The view's tag must hold its Integer component id; the presenter keys stored
                // locations by it.
                componentController.updateLocation((int) v.getTag(), xRatio, yRatio);
                componentController.trackDrag();
                break;
        }
        return true;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("action_update_live_component_location");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app are
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public String getActivityAlias() {
        return "reward info display";
    }

    /**
     * Collects launch options; start writes them as extras under the keys that onCreate and
     * bindButtons read, and unset fields go out as false and a null id list.
     */
    public static class Builder {
        private ArrayList<Integer> viewIds;
        private boolean screenRotate;
        private boolean isLand;
        private boolean transparentBg;
        private boolean showToUser;
        private boolean autoShowTools;
        private boolean broadcasterFlag;
        private boolean liveFlag;

        public Builder setViewIds(ArrayList<Integer> viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public Builder setScreenRotate(boolean screenRotate) {
            this.screenRotate = screenRotate;
            return this;
        }

        public Builder setLand(boolean land) {
            isLand = land;
            return this;
        }

        public Builder setTransparentBg(boolean transparentBg) {
            this.transparentBg = transparentBg;
            return this;
        }

        public Builder setShowToUser(boolean showToUser) {
            this.showToUser = showToUser;
            return this;
        }

        public Builder setAutoShowTools(boolean autoShowTools) {
            this.autoShowTools = autoShowTools;
            return this;
        }

        public Builder setBroadcasterFlag(boolean broadcasterFlag) {
            this.broadcasterFlag = broadcasterFlag;
            return this;
        }

        public Builder setLiveFlag(boolean liveFlag) {
            this.liveFlag = liveFlag;
            return this;
        }

        public void start(Context context) {
            Intent intent = new Intent(context, LiveComponentLocationActivity.class);
            // NEW_TASK lets start be called with a non-Activity context; CLEAR_TOP reuses an
            // existing instance in the task and clears the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putIntegerArrayListExtra("key_view_id_list", viewIds);
            intent.putExtra("key_is_land", isLand);
            intent.putExtra("show_to_user", showToUser);
            intent.putExtra("key_screen_rotate", screenRotate);
            intent.putExtra("transparent_bg", transparentBg);
            intent.putExtra("autoShowLiveToolsDialog", autoShowTools);
            intent.putExtra("broadcasterState", broadcasterFlag);
            intent.putExtra("liveState", liveFlag);
            context.startActivity(intent);
        }
    }
}
