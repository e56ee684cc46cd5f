/*
 * Shows a single tools dialog during a Facebook live, with switches for the camera window, the
 * live stats panel, stream muting and the brush, plus a share action for the live link. show
 * builds one static instance on its first call and displays it; any dismissal tears that instance
 * down, so the next show builds a fresh box whose switches are read again from preferences.
 * refreshDialog is just a static dismiss, used to close the box after several actions. A local
 * broadcast receiver, registered in the constructor and unregistered on dismiss, keeps the camera
 * and brush switches in step with changes made elsewhere. Sharing uses the stored live title as
 * the link, fetching it by live id when none is stored.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog.ShareCallback;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveToolsBox {
    private Context context;

    /**
     * True between show and dismiss; the camera switch's delayed re-enable checks it so it never
     * touches a dismissed box.
     */
    private static boolean shown;
    /**
     * The single live box; it is cleared in the dismiss listener, so a dismissed box is never
     * reused.
     */
    private static LiveToolsBox instance;

    /**
     * Session that supplies the live id used to fetch the share link and receives the fetched URL
     * through setPath; when it is null, sharing shows a toast and closes the box.
     */
    private FacebookLiveSession toolsCallback;

    private CommonDialog dialog;

    private LinearLayout contentView;

    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;
    private View shareProgressBar;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    /**
     * Handle of the in-flight link request; it is cancelled on dismiss and passed to runCallback
     * before a new one starts.
     */
    private PendingRequest pendingRequest;

    /**
     * Whole-row taps are matched to their switch by view identity, so tapping a row acts as
     * tapping its switch.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                clickLiveInfoSwitch();
            } else if (v == audioItem) {
                clickAudioSwitch();
            } else if (v == brushItem) {
                clickBrushSwitch();
            } else if (v == shareItem) {
                onShareClicked();
            } else if (v == cameraItem) {
                clickCameraSwitch();
            }
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String stateString = intent.getStringExtra("state");
                // Opened or closed re-reads the camera preference rather than trusting the
                // broadcast, while an error forces the switch off.
                if (TextUtils.equals(stateString, "state_closed") || TextUtils.equals(stateString, "state_opened")) {
                    cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());
                } else if (TextUtils.equals(stateString, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // The brush state comes as an extra that defaults to false when absent.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }
        }
    };

    /**
     * Creation is double-checked under the class lock; context and callback are only used by the
     * call that builds the box, so a later show while a box exists keeps the old session.
     */
    public static void show(Context context, FacebookLiveSession callback) {
        if (instance == null) {
            synchronized (LiveToolsBox.class) {
                if (instance == null) {
                    instance = new LiveToolsBox(context, callback);
                }
            }
        }

        // shown becomes true only once the dialog is actually displayed.
        if (instance.dialog != null) {
            instance.dialog.show();

            shown = true;
        }
    }

    private LiveToolsBox(Context context, FacebookLiveSession callback) {
        this.context = context;

        toolsCallback = callback;

        dialog = new CommonDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog dialog) {
                // Cleanup order matters: the receiver is unregistered through the context before
                // the context is nulled, and instance is cleared so the next show builds a new
                // box.
                if (LiveToolsBox.this.context != null) {
                    unregisterReceiver(LiveToolsBox.this.context);
                }

                if (pendingRequest != null) {
                    pendingRequest.cancel();
                }

                shown = false;
                instance = null;
                LiveToolsBox.this.context = null;

                Logger.log("fltd", "dialog dismiss");
            }
        });

        // The views must exist before setView, and the receiver is registered last, after the
        // switches it updates have been bound.
        initViews(context);

        dialog.setView(contentView);

        registerReceiver(context);
    }

    private void initViews(Context context) {
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_facebook_live_tool_box_dialog, null);

        cameraItem = contentView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        liveInfoItem = contentView.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(itemClickListener);
        audioItem = contentView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = contentView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        shareItem = contentView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        cameraSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Each switch starts from stored state; this.context was assigned in the constructor
        // before initViews runs, so it is the same context as the parameter here.
        cameraSwitch.setChecked(CameraPreferences.getInstance(context).isEnabled());

        liveInfoSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(FbLivePrefs.getInstance(this.context).isSlideInNotify());

        audioSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(FbLivePrefs.getInstance(this.context).isLiveNotifyAllowed());

        brushSwitch = (DuSwitchButton) contentView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isEnabled());

        shareProgressBar = contentView.findViewById(R.id.live_tools_item_share_progress_bar);

        cameraSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCameraToggled(isChecked);

            // Block further toggles for a second while the camera starts or stops
            cameraSwitch.setEnabled(false);
            cameraSwitch.postDelayed(() -> {
                // The delayed task may run after dismissal, so it re-enables the switch only while
                // the box is still shown.
                if (dialog != null && shown && cameraSwitch != null) {
                    cameraSwitch.setEnabled(true);
                }
            }, 1000);
        });

        liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                LivePanelController panel = LiveController.getUiController();
                if (isChecked) {
                    // The stats panel only appears when AppConfig.liveInfoEnabled is set, but the
                    // preference below is saved either way, so the switch can stay on with no
                    // panel visible.
                    if (AppConfig.liveInfoEnabled) {
                        panel.showStats(DuRecorderApplication.getAppContext());
                        LiveReport.reportLiveInfoOpen("Facebook");
                    }
                } else {
                    panel.hideStats(DuRecorderApplication.getAppContext());
                    LiveReport.reportLiveInfoClose("Facebook");
                }

                FbLivePrefs.getInstance(LiveToolsBox.this.context).setSlideInNotify(isChecked);
            }
        });

        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // A checked switch mutes the stream and saves the same flag through
                // setLiveNotifyAllowed, which initViews reads back as the switch's starting state.
                LiveController.getLiveStream().setMuted(isChecked);
                FbLivePrefs.getInstance(LiveToolsBox.this.context).setLiveNotifyAllowed(isChecked);

                if (isChecked) {
                    LiveReport.reportLiveAudioOpen("Facebook");
                } else {
                    LiveReport.reportLiveAudioClose("Facebook");
                }
            }
        });

        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                // Turning the brush on closes the box through refreshDialog; turning it off leaves
                // the box open.
                if (isChecked) {
                    LiveReport.reportDrawOpen();
                    BrushManager.enableBrush(LiveToolsBox.this.context);
                    refreshDialog();
                } else {
                    BrushManager.disableBrush(LiveToolsBox.this.context);
                }
            }
        });
    }

    private void onCameraToggled(boolean checked) {
        // As with the brush, starting the camera closes the box, while stopping it leaves the box
        // open.
        if (checked) {
            CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
            LiveReport.reportLiveCameraOpen("Facebook");
            refreshDialog();
        } else {
            CameraWindowController.stopCamera();
            LiveReport.reportLiveCameraClose("Facebook");
        }
    }

    /**
     * Row taps go through performClick so they run the same listener as a direct switch tap; a
     * disabled switch, such as the camera switch during its one-second lock, makes its row ignore
     * taps.
     */
    private void clickCameraSwitch() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickLiveInfoSwitch() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void clickAudioSwitch() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void clickBrushSwitch() {
        // The brush row checks the row's own enabled state rather than its switch's.
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * Fetches the live link for the session's live id, saves it as the live title, passes it to
     * the session and shares it; every outcome closes the box through refreshDialog.
     */
    private void startLiveSetup() {
        // Any earlier link request handle goes to runCallback before a new one is made.
        FacebookUtils.runCallback(pendingRequest);

        // Without a session there is no live id to ask for, so the user gets a toast and the box
        // closes.
        if (toolsCallback == null) {
            ToastUtils.showLong(context.getString(appstacks.message.R.string.Widget_Design_BottomNavigationView));
            refreshDialog();
        } else {
            // The progress bar is never hidden again, because every outcome dismisses the box and
            // the dismissed box is dropped.
            shareProgressBar.setVisibility(View.VISIBLE);

            pendingRequest = FacebookUtils.wrapUrlCallback(toolsCallback.getLiveId(), new FacebookUtils.UrlCallback() {
                @Override
                public void onUrl(String url) {
                    if (toolsCallback != null) {
                        toolsCallback.setPath(url);
                    }

                    // The URL saved here is what buildShareText and the Messenger branch of the
                    // share callback later read through getLiveTitle.
                    FbLivePrefs.getInstance(context).setLiveTitle(url);

                    shareLiveLink(context);
                    refreshDialog();
                }

                @Override
                public void onFinish() {
                    // The other two outcomes each show their own toast and close the box without
                    // sharing.
                    ToastUtils.showLong(context.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
                    refreshDialog();
                }

                @Override
                public void onDone() {
                    ToastUtils.showLong(context.getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
                    refreshDialog();
                }
            });
        }
    }

    private void onShareClicked() {
        // Once dismissal has cleared the context, only the report below runs; otherwise a stored
        // title is shared directly, and a fetch starts only when it is empty.
        if (context != null) {
            if (!TextUtils.isEmpty(FbLivePrefs.getInstance(context).getLiveTitle())) {
                shareLiveLink(context);
                refreshDialog();
            } else {
                startLiveSetup();
            }
        }

        LiveReport.reportShareLive("Facebook", "tool");
    }

    /**
     * Builds the share string from the platform name and the stored live title; it returns null
     * when no title is stored, which shareLiveLink treats as nothing to share.
     */
    private String buildShareText(Context context) {
        String platformName = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);

        String liveTitle = FbLivePrefs.getInstance(this.context).getLiveTitle();
        if (!TextUtils.isEmpty(liveTitle)) {
            return context.getString(R.string.durec_share_live_stream_detail, platformName, liveTitle);
        }
        return null;
    }

    private void shareLiveLink(Context context) {
        String shareText = buildShareText(context);
        // A null or empty text only logs, so a tap with no stored title shares nothing.
        if (!TextUtils.isEmpty(shareText)) {
            MediaLauncher.share(context, shareText, new ShareCallback() {
                @Override
                public String transformPath(String path, String packageName) {
                    // Messenger gets the bare live link instead of the full share text
                    if ("com.facebook.orca".equals(packageName)) {
                        return FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveTitle();
                    }
                    return path;
                }

                @Override
                public void onShared(String path, String packageName, String url) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            Logger.log("Share Live", "Share Live Link is null.");
        }
    }

    /**
     * Covers both actions stateReceiver handles; it is paired with unregisterReceiver in the
     * dismiss listener.
     */
    private void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        intentFilter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, intentFilter);
    }

    private void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    /**
     * Closes the current box, whose dismiss listener then drops the instance, so the next show
     * rebuilds it with fresh switch states; with no box open it does nothing.
     */
    public static void refreshDialog() {
        if (instance != null) {
            synchronized (LiveToolsBox.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
