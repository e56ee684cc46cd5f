/*
 * Previews an edited video in a fullscreen player and, by launch mode, confirms the edit, exports
 * it, or just plays it. The start methods store the project and options in static fields, then
 * start this activity for a result; onCreate reads them, locks orientation from the output size,
 * wires the player and, in mode 0, adds a progress overlay and builds a VideoExporter off the main
 * thread before loading the video. Export runs through VideoEditFlow or through an ad presenter
 * that reports back via the AdView callbacks. Playback progress is saved in onPause and restored
 * in onStart.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.main.advertisement.AdVideoEditPresenter;
import com.dorvito.screen.recorder.main.advertisement.view.AdView;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.player.BaseMediaController;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditFlow;
import com.dorvito.screen.recorder.main.videos.edit.VideoExporter;
import com.dorvito.screen.recorder.main.videos.edit.activities.speed.Mi5SpeedAdapter;
import com.dorvito.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.ui.ExitDialog;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Arrays;

public class VideoEditPreviewActivity extends BaseActivity implements AdView, BaseMediaController.ControllerVisibilityListener {
    // Launch parameters, handed over through static fields
    private static EditProject editInfo;
    private static int previewMode = 1; // 0: export on save, 1: confirm edit on save, 2: no save button
    /**
     * Render feature names for the player; containing "BackgroundRender" switches the preview size
     * to a 16:9 width.
     */
    private static String[] features;
    /**
     * Seek target applied once, on the first prepare.
     */
    private static int startPosition = 0;
    /**
     * Mapped to an analytics tag by getAnalyticsName.
     */
    private static String editType;
    private static int renderFlags;
    /**
     * Built on a background thread in mode 0 only, so it stays null in modes 1 and 2. Passed to
     * both export paths and released by the overlay's cancel button when no ad presenter exists.
     */
    private VideoExporter processor;
    private View loadingView;
    private VideoEditPreviewPlayer player;
    /**
     * Set on the first prepare so the startup steps (hide spinner, play, seek to startPosition)
     * run once per instance.
     */
    private boolean started = false;
    private VideoEditProgressView progressView;
    private AdVideoEditPresenter adManager;
    /**
     * Section progress captured in onPause; onStart restores it only when it is above 0.
     */
    private int savedProgress;
    private final Mi5SpeedAdapter speedController = new Mi5SpeedAdapter();
    private ExitDialog exportDialog;
    /**
     * Cleared in onStart and set on prepare, so onPause saves progress only once the player has
     * prepared since the activity became visible.
     */
    private boolean playerStarted;
    /**
     * Whether playback was running at onPause; decides whether onStart resumes playing.
     */
    private boolean wasPlaying = false;

    /**
     * Launches with request code 1 and playback starting at position 0.
     */
    public static void start(Activity context, EditProject editInfo, String[] features, int previewMode, String editType, int renderFlags) {
        launch(context, editInfo, features, previewMode, 0, 1, editType, renderFlags);
    }

    /**
     * Launches with request code 2 and seeks to startPosition once the player has prepared.
     */
    public static void start(Activity context, EditProject editInfo, String[] features, int previewMode, int startPosition, String editType, int renderFlags) {
        launch(context, editInfo, features, previewMode, startPosition, 2, editType, renderFlags);
    }

    /**
     * The static fields must be set before startActivityForResult, because onCreate of the new
     * instance reads them instead of Intent extras; the Intent itself carries no data.
     */
    private static void launch(Activity context, EditProject info, String[] renderFeatures, int viewType, int position, int requestCode, String type, int flags) {
        Intent intent = new Intent(context, VideoEditPreviewActivity.class);
        editInfo = info;
        features = renderFeatures;
        previewMode = viewType;
        startPosition = position;
        editType = type;
        renderFlags = flags;
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * With true only the layout flags are set, so content lays out behind the status and
     * navigation bars while they stay visible; with false the bars are also hidden, using the
     * immersive and low-profile flags.
     */
    private void setFullscreen(boolean isFullscreen) {
        final int uiOptions;
        if (!isFullscreen) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the bars visible; onVisibilityChanged later hides or shows them along with
        // the player controller.
        setFullscreen(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Static editInfo is null when no start call has run in this process, for example when the
        // system recreates the activity in a new process.
        if (editInfo == null || TextUtils.isEmpty(editInfo.videoPath)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_preivew);
        // Requests landscape or portrait from the expected output size.
        setupPreviewSize();
        loadingView = findViewById(R.id.preview_video_loading);
        // The spinner stays until the first prepare or a playback error hides it.
        loadingView.setVisibility(View.VISIBLE);
        setupPlayer();
        // Only export mode (0) shows save progress, so the overlay exists only there; in other
        // modes progressView stays null and the AdView callbacks skip it.
        if (previewMode == 0) {
            createProgressView();
        }
        loadVideo();
    }

    private boolean isBackgroundRenderEnabled() {
        // A null feature array gives false.
        return features != null ? Arrays.asList(features).contains("BackgroundRender") : false;
    }

    /**
     * Computes the size the edited video will show at and hands it to updateOrientation. With
     * background rendering and a background bitmap, width becomes 16/9 of height, e.g. 720 high
     * gives 1280 wide, which is landscape. Otherwise any rotation other than 0 or 180 swaps the
     * sides, and a crop rect scales them by its width and height: 1920x1080 rotated 90 is
     * 1080x1920, and a crop of left 0.25, right 0.75, top 0, bottom 0.5 gives 540x960, portrait.
     */
    private void setupPreviewSize() {
        Size size = FileHelper.getVideoSize(editInfo.videoPath);
        if (isBackgroundRenderEnabled() && editInfo.background != null && editInfo.background.bitmap != null) {
            size.setWidth(16 * size.getHeight() / 9);
        } else {
            int rotation = editInfo.rotateInfo != null ? editInfo.rotateInfo.rotation : 0;
            int w = rotation == 0 || rotation == 180 ? size.getWidth() : size.getHeight();
            int h = rotation == 0 || rotation == 180 ? size.getHeight() : size.getWidth();
            if (editInfo.cropInfo != null && editInfo.cropInfo.rect != null) {
                size.setWidth((int) (w * (editInfo.cropInfo.rect.right - editInfo.cropInfo.rect.left)));
                size.setHeight((int) (h * (editInfo.cropInfo.rect.bottom - editInfo.cropInfo.rect.top)));
            } else {
                size.setWidth(w);
                size.setHeight(h);
            }
        }
        updateOrientation(size.getWidth(), size.getHeight());
    }

    /**
     * Configures the player from the static launch fields and registers its listeners; the save
     * button's visibility, label and click action all follow previewMode.
     */
    private void setupPlayer() {
        player = (VideoEditPreviewPlayer) findViewById(R.id.durec_video_edit_preview_player);
        player.enableRenders(features);
        player.setTimeRenderFlags(renderFlags);
        player.setVideoEditPlayerInfo(editInfo);
        if (previewMode == 2) {
            player.setSaveButtonVisibility(View.GONE);
        } else if (previewMode == 1) {
            player.setSaveButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        } else if (previewMode == 0) {
            player.setSaveButtonText(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media);
        }
        player.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm mode returns save_completed, closes, then reports the confirm under the
                // tag from getAnalyticsName.
                if (previewMode == 1) {
                    setSaveResult();
                    finish();
                    TrimDetailsReport.reportConfirmVideo(getAnalyticsName());
                } else if (previewMode == 0) {
                    // Playback stops before either export path begins.
                    player.stop();
                    // A positive ad check interval routes export through a dialog: confirm starts
                    // the ad presenter's editor, cancel falls back to the plain export in
                    // showExitDialog.
                    if (ReceiveAdConfig.getInstance(getApplicationContext()).getAdCheckInterval() > 0) {
                        // The dialog is created only when none exists yet, and is shown on every
                        // click.
                        if (exportDialog == null) {
                            exportDialog = new ExitDialog(VideoEditPreviewActivity.this, new ExitDialog.ExitCallback() {
                                @Override
                                public void onConfirm() {
                                    // When this check is true, a toast is shown and nothing is
                                    // exported.
                                    if (ReceiveAdConfig.getInstance(VideoEditPreviewActivity.this).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(VideoEditPreviewActivity.this).getLiveChatId())) {
                                        ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton);
                                        return;
                                    }
                                    // Any earlier presenter is cancelled and released before a
                                    // fresh one is built; the new one reports back through this
                                    // activity's AdView methods.
                                    if (adManager != null) {
                                        adManager.cancel();
                                        adManager.release();
                                    }
                                    adManager = new AdVideoEditPresenter(VideoEditPreviewActivity.this, VideoEditPreviewActivity.this);
                                    adManager.showEditor(editInfo.videoPath, processor, editInfo);
                                }

                                @Override
                                public void onCancel() {
                                    showExitDialog();
                                }
                            });
                        }
                        exportDialog.show();
                    } else {
                        showExitDialog();
                    }

                }
            }
        });
        player.addStateListener(new ExoVideoPlayer.PlayerStateListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int streamType) {
                if (playWhenReady && playbackState == 4) {
                    player.onControllerHidden();
                }
            }
        });
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player.addPreparedListener(new ExoVideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoVideoPlayer player) {
                // The null check reads the activity field, not the callback argument that shadows
                // it; started makes this block run only on the first prepare.
                if (!started && VideoEditPreviewActivity.this.player != null) {
                    started = true;
                    loadingView.setVisibility(View.GONE);
                    VideoEditPreviewActivity.this.player.setVisibility(View.VISIBLE);
                    VideoEditPreviewActivity.this.player.start();
                    VideoEditPreviewActivity.this.player.updateSectionsPosition(startPosition);
                }
                // Marks that onPause may save progress; speed adaptation is reapplied on every
                // prepare and released in onPause and onDestroy.
                playerStarted = true;
                speedController.applySpeedAdaptation(editInfo.videoPath, editInfo, VideoEditPreviewActivity.this.player);
            }
        });
        player.addErrorListener(new ExoVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoVideoPlayer player, Exception error) {
                loadingView.setVisibility(View.GONE);
                showErrorDialog();
                Analytics.logKeyValueFlag("video_details", "play_erro", editInfo.videoPath + "_edit_preview_" + error.getMessage(), true);
                return true;
            }
        });
        // Controller visibility changes come back through onVisibilityChanged to toggle the system
        // bars.
        player.setOnControllerVisibilityChangeListener(this);
        player.refreshLayout();
    }

    /**
     * Runs the export directly through VideoEditFlow with the exporter and the progress overlay;
     * success returns save_completed and closes, failure rewinds the player, and the start and
     * progress callbacks do nothing here.
     */
    private void showExitDialog() {
        VideoEditFlow.startVideoEdit(this, editInfo.videoPath, editInfo, processor, progressView, new VideoEditFlow.EditCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess() {
                setSaveResult();
                finish();
            }

            @Override
            public void onFail() {
                player.resetToStart();
            }

        });
    }

    /**
     * Builds the save-progress overlay hidden, on top of the root FrameLayout.
     */
    private void createProgressView() {
        progressView = new VideoEditProgressView(this);
        progressView.setProgressText(R.string.durec_share_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes to the ad presenter when one exists, otherwise the exporter is
                // released directly.
                if (adManager != null) {
                    adManager.cancel();
                } else {
                    processor.release();
                }
            }
        });
        progressView.hide();
        FrameLayout root = (FrameLayout) findViewById(R.id.root);
        root.addView(progressView);
    }

    /**
     * RESULT_OK with save_completed true; shared by confirm mode, direct export success and
     * ad-driven export success.
     */
    private void setSaveResult() {
        Intent i = new Intent();
        i.putExtra("save_completed", true);
        setResult(RESULT_OK, i);
    }

    private void showErrorDialog() {
        // A playback error can arrive after teardown; no dialog is shown for a destroyed activity.
        if (isDestroyed()) return;
        CustomDialog dialog = new CustomDialog(this);
        dialog.setHeaderVisible(false);
        dialog.setFooterVisible(false);
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emojiIcon = (ImageView) contentView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        View emojiTitle = contentView.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        TextView emojiMessage = (TextView) contentView.findViewById(R.id.emoji_message);
        emojiMessage.setText(android.R.string.VideoView_error_text_unknown);
        dialog.setContentView(contentView);
        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Once the dialog is dismissed, by its button or otherwise, the activity closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Mode 0 creates the exporter off the main thread, then hands the path to the player on the
     * main thread, so processor is set before playback prepares; modes 1 and 2 load immediately,
     * and any other mode loads nothing, leaving the spinner up.
     */
    private void loadVideo() {
        if (previewMode == 0) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        processor = new VideoExporter(editInfo.videoPath, "preview");
                        if (processor != null) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.setVideoPath(editInfo.videoPath);
                                }
                            });
                        } else {
                            showLoadError();
                        }
                    } catch (Exception e) {
                        // Any failure creating the exporter closes the activity with a long toast.
                        e.printStackTrace();
                        showLoadError();
                    }
                }
            });
        } else if (previewMode == 1 || previewMode == 2) {
            player.setVideoPath(editInfo.videoPath);
        }
    }

    /**
     * The toast and spinner change are posted to the main thread because this runs from the
     * background loader; finish is called on the caller's thread.
     */
    private void showLoadError() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(appstacks.message.R.string.Widget_Compat_NotificationActionText);
                loadingView.setVisibility(View.GONE);
            }
        });
        VideoEditPreviewActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            // Cleared so an onPause before the next prepare keeps the saved progress instead of
            // reading a rewound player.
            playerStarted = false;
            // Each return to the foreground rewinds; saved progress above 0 then restores the
            // position and, if it was playing, playback.
            player.resetToStart();
            if (savedProgress > 0) {
                if (wasPlaying) {
                    player.start();
                }
                player.updateSectionsPosition(savedProgress);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && playerStarted) {
            savedProgress = player.getAllSectionProgress();
            wasPlaying = player.isPlaying();
        }
        // Released on every pause and reapplied on the next prepare.
        speedController.releaseAdaptation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Playback stops whenever the activity is no longer visible; onStart rewinds and
            // restores it.
            player.stop();
        }
    }

    @Override
    public void finish() {
        // Stops playback before every finish path, including error, save and back.
        if (player != null) {
            player.stop();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
        if (adManager != null) {
            adManager.release();
        }
        speedController.releaseAdaptation();
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // A visible controller brings the bars back and INVISIBLE hides them; GONE leaves them as
        // they are.
        if (visibility == View.VISIBLE) {
            setFullscreen(true);
        } else if (visibility == View.INVISIBLE) {
            setFullscreen(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the window and lays the player out again for the new configuration.
        getWindow().getDecorView().invalidate();
        if (player != null) {
            player.refreshLayout();
        }
    }

    private void updateOrientation(int width, int height) {
        // A square size counts as landscape; a zero width or height gives portrait.
        if (width >= height && width != 0 && height != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        if (previewMode == 0) {
            // While the save overlay shows, back only hides it and the activity stays open.
            if (progressView != null && progressView.isShowing()) {
                progressView.hide();
                return;
            }
            // Mode 0 returns the current section progress as "position", or 0 without a player;
            // other modes keep whatever result was already set.
            Intent intent = new Intent();
            intent.putExtra("position", player != null ? player.getAllSectionProgress() : 0);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public String getActivityAlias() {
        return "VideoEditPreviewActivity";
    }

    /**
     * Maps editType to an analytics tag with a "_preview" suffix, e.g. "removeMid" becomes
     * "removemid_preview" and "addPicture" becomes "image_preview"; an unknown or null type gives
     * null.
     */
    private String getAnalyticsName() {
        String type = null;
        if (TextUtils.equals(editType, "trim")) {
            type = "trim";
        } else if (TextUtils.equals(editType, "removeMid")) {
            type = "removemid";
        } else if (TextUtils.equals(editType, "addMusic")) {
            type = "music";
        } else if (TextUtils.equals(editType, "addBgPicture")) {
            type = "picture";
        } else if (TextUtils.equals(editType, "addSubtitle")) {
            type = "subtitle";
        } else if (TextUtils.equals(editType, "rotate")) {
            type = "rotate";
        } else if (TextUtils.equals(editType, "crop")) {
            type = "crop";
        } else if (TextUtils.equals(editType, "speed")) {
            type = "speed";
        } else if (TextUtils.equals(editType, "introoutro")) {
            type = "introoutro";
        } else if (TextUtils.equals(editType, "addPicture")) {
            type = "image";
        }
        return type != null ? type + "_preview" : type;
    }

    /**
     * Ad presenter callbacks from here down; those touching the overlay skip it when progressView
     * is null, which is outside mode 0.
     */
    @Override
    public void hideLoading() {
        if (progressView != null) {
            progressView.hide();
        }
    }

    @Override
    public void showLoading() {
        if (progressView != null) {
            progressView.show();
        }
    }

    @Override
    public void onEditStart() {
        // Resets the bar and switches the label back to saving, since onLoadStart sets a download
        // label on the same view.
        if (progressView != null) {
            progressView.setProgress(0);
            progressView.setProgressText(R.string.durec_share_saving);
        }
    }

    @Override
    public void onEditProgress(int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    @Override
    public void onEditSuccess() {
        // Ad-driven export finished: same result and close as a direct export.
        setSaveResult();
        finish();
    }

    @Override
    public void onEditFail() {
        // Rewinds the preview after a failed ad-driven export.
        player.resetToStart();
    }

    @Override
    public void onDownloadProgress(int progress) {
        // Download and edit progress share the same bar.
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    @Override
    public void onLoadStart() {
        // Resets the bar and shows the download label for the load phase.
        if (progressView != null) {
            progressView.setProgress(0);
            progressView.setProgressText(R.string.durec_ytb_promotion_materials_download_prompt);
        }
    }
}
