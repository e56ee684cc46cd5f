/*
 * Shows a single shared tool dialog during a YouTube live broadcast. Its rows toggle the camera
 * window, the stats panel, stream muting and the brush, share the stream link, or open the
 * component-placement screen. show() creates the instance lazily and shows its CommonDialog. The
 * constructor builds the views, seeds each switch from stored state and registers a local
 * broadcast receiver. Tapping a row forwards to the matching switch through performClick, and that
 * switch's listener applies and saves the change. refresh() dismisses the dialog; the dismiss
 * listener then clears the static instance and unregisters the receiver, so the next show() builds
 * a fresh dialog.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LiveToolsDialog {
    /**
     * Set only by show() and cleared only in the dismiss listener, so at most one dialog exists
     * between creation and dismissal.
     */
    private static LiveToolsDialog instance;
    private Context context;
    private ScrollView contentView;
    private CommonDialog dialog;

    private View cameraItem, liveInfoItem, audioItem, brushItem, shareItem, componentsItem;
    private DuSwitchButton cameraSwitch, liveInfoSwitch, audioSwitch, brushSwitch;

    /**
     * Double-checked creation under the class lock. When an instance already exists, the passed
     * context is ignored and the dialog keeps the context it was built with.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }
        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    /**
     * Order matters here: initViews must run before setView because it assigns contentView. The
     * receiver is registered last and is paired with the unregister call in the dismiss listener.
     */
    private LiveToolsDialog(Context context) {
        this.context = context;
        dialog = new CommonDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        // Nulling the instance here is what lets show() create a new dialog after any dismissal,
        // whether by close button, outside touch, home key or refresh().
        dialog.setOnDismissListener(dialog -> {
            instance = null;
            unregisterReceiver();
            Logger.log("yltd", "dialog dismiss");
        });
        initViews(context);
        dialog.setView(contentView);
        registerReceiver();
    }

    private void initViews(Context context) {
        // Inflated without a parent because CommonDialog.setView attaches it.
        contentView = (ScrollView) LayoutInflater.from(context).inflate(R.layout.durec_ytb_live_tool_box_dialog, null);

        componentsItem = contentView.findViewById(R.id.live_tools_item_components);
        componentsItem.setOnClickListener(clickListener);

        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);

        liveInfoItem = contentView.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(clickListener);

        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);

        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);

        shareItem = contentView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);

        // Listeners are attached only after this seeding, so these initial setChecked calls cannot
        // reach them and start or stop anything.
        cameraSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
        liveInfoSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(YouTubeLiveSettings.getInstance(context).isLiveNotifyLink());
        audioSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(YouTubeLiveSettings.getInstance(context).isLiveNotifyAll());
        brushSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());

        // The switch is disabled for 1000 ms after each change, and the trigger methods skip a
        // disabled switch, so row taps in that window are ignored.
        cameraSwitch.setOnCheckedChangeListener((switchButton, isChecked) -> {
            toggleCamera(isChecked);
            // block repeated toggles for a moment
            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                if (dialog != null && cameraSwitch != null) {
                    cameraSwitch.setEnabled(true);
                }
            }, 1000L);
        });

        // Turning on shows the stats only while AppConfig.liveInfoEnabled is set, but the checked
        // state is saved either way. Turning off always hides them.
        liveInfoSwitch.setOnCheckedChangeListener((switchButton, isChecked) -> {
            LivePanelController uiController = LiveController.getUiController();
            if (isChecked) {
                if (AppConfig.liveInfoEnabled) {
                    uiController.showStats(DuRecorderApplication.getAppContext());
                    uiController.updateStatus(8);
                    LiveReport.reportLiveInfoOpen("YouTube");
                }
            } else {
                uiController.hideStats(DuRecorderApplication.getAppContext());
                LiveReport.reportLiveInfoClose("YouTube");
            }
            // Saved under the same setting that seeded this switch in initViews, so the next
            // dialog opens in this state.
            YouTubeLiveSettings.getInstance(context).setLiveNotifyLink(isChecked);
        });

        audioSwitch.setOnCheckedChangeListener((switchButton, isChecked) -> {
            // The checked state is passed straight to setMuted, so "on" means the stream is muted;
            // the same setting seeds the switch on the next open.
            LiveController.getLiveStream().setMuted(isChecked);
            YouTubeLiveSettings.getInstance(context).setLiveNotifyAll(isChecked);
            if (isChecked) {
                LiveReport.reportLiveAudioOpen("YouTube");
            } else {
                LiveReport.reportLiveAudioClose("YouTube");
            }
        });

        // Enabling the brush also dismisses this dialog through refresh(); disabling leaves it
        // open.
        brushSwitch.setOnCheckedChangeListener((switchButton, isChecked) -> {
            if (isChecked) {
                LiveReport.reportDrawOpen();
                BrushManager.enableBrush(this.context);
                refresh();
            } else {
                BrushManager.disableBrush(this.context);
            }
        });
    }

    /**
     * Starting the camera uses the application context and then dismisses the dialog; stopping it
     * keeps the dialog on screen.
     */
    private void toggleCamera(boolean enable) {
        if (enable) {
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            LiveReport.reportLiveCameraOpen("YouTube");

            refresh();
        } else {
            CameraWindowController.stopCamera();
            LiveReport.reportLiveCameraClose("YouTube");
        }
    }

    /**
     * Row taps go through performClick so the switch's own listener does the work, and both paths
     * share one code path.
     */
    private void triggerCameraSwitch() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void triggerLiveInfoSwitch() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void triggerAudioSwitch() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * Gated on the row view's enabled state, unlike the other triggers, which check the switch
     * itself.
     */
    private void triggerBrushSwitch() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * Reports the share tap first, then opens the share sheet only when buildShareText returns a
     * non-empty text; otherwise it just logs.
     */
    private void shareLive() {
        LiveReport.reportShareLive("YouTube", "tool");

        String liveUrl = buildShareText();
        if (!TextUtils.isEmpty(liveUrl)) {

            MediaLauncher.shareText(context, liveUrl, new ShareDialog.ShareCallback() {
                @Override
                public void onShared(String pkgName, String className, String activityName) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public String transformPath(String path, String pkgName) {
                    // Messenger gets the bare stream link instead of the full share text
                    if ("com.facebook.orca".equals(pkgName)) {
                        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveStreamLink();
                    } else {
                        return path;
                    }
                }
            });
        } else {
            Logger.log("Share Live", "Share Live Link is null.");
        }

        // Runs whether or not the share sheet was opened, so the dialog is always dismissed after
        // a share tap.
        refresh();
    }

    /**
     * Dismisses the dialog before launching the placement activity, passing the current
     * orientation and the five view IDs in the order added.
     */
    private void openComponents() {
        refresh();
        ArrayList<Integer> viewIds = new ArrayList<>();
        viewIds.add(8);
        viewIds.add(4);
        viewIds.add(2);
        viewIds.add(1);
        viewIds.add(16);
        // Read from the dialog's context at tap time, so rotating between opens changes what the
        // activity is told.
        boolean isLand = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        new LiveComponentLocationActivity.Builder()
                .setViewIds(viewIds)
                .setScreenRotate(true)
                .setLand(isLand)
                .setShowToUser(false)
                .setTransparentBg(true)
                .setAutoShowTools(true)
                .setBroadcasterFlag(true)
                .setLiveFlag(true)
                .start(context);

        // The second argument is true for portrait, the inverse of isLand.
        LiveToolsReporter.reportOrientationChoice("youtube_live_window_tool", !isLand);

    }

    /**
     * Returns null when no stream link is stored. Otherwise it formats the app name and link into
     * the share template; shareLive treats null as nothing to share.
     */
    private String buildShareText() {
        String appName = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String liveUrl = YouTubeLiveSettings.getInstance(context).getLiveStreamLink();
        if (!TextUtils.isEmpty(liveUrl)) {
            return context.getString(R.string.durec_share_live_stream_detail, appName, liveUrl);
        }
        return null;
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when initViews assigns it. Rows are matched by identity against the fields set there.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                triggerLiveInfoSwitch();
            } else if (v == audioItem) {
                triggerAudioSwitch();
            } else if (v == brushItem) {
                triggerBrushSwitch();
            } else if (v == shareItem) {
                shareLive();
            } else if (v == cameraItem) {
                triggerCameraSwitch();
            } else if (v == componentsItem) {
                openComponents();
            } else if (v == liveInfoItem) {
                triggerLiveInfoSwitch();
            }
        }
    };

    /**
     * For camera events, opened and closed states re-read the stored camera preference, an error
     * state forces the switch off, and any other state is ignored. For brush events, the switch
     * follows the extra, which counts as false when absent.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")
                        || TextUtils.equals(state, "state_opened")) {
                    cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }
        }
    };

    /**
     * Both actions go through LocalBroadcastManager, so only broadcasts sent inside this process
     * reach the receiver.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(stateReceiver);
    }

    /**
     * Only dismisses and never re-shows; the dismiss listener then clears the instance. Calling it
     * with no dialog open does nothing.
     */
    public static void refresh() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
