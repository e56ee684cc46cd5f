/*
 * Sets up the common screen for the video editing tools: a player, a loading view, a title bar
 * with back and save buttons, and a panel that subclasses fill through setToolContent or
 * setToolLayout. onCreate checks the intent, builds the views and attaches the player listeners.
 * The first onResume checks the video on a background thread, then sets the path and seeks on the
 * UI thread. Later resumes only move playback back to a position. The current ProjectManager
 * project supplies the trim and cut ranges and the speed adaptation, which is applied on each
 * prepare and released on pause and destroy.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.speed.Mi5SpeedAdapter;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public abstract class BaseVideoEditActivity extends BaseActivity{
    /**
     * Non-empty once onCreate succeeds; it is assigned only after both intent checks pass.
     */
    private String videoPath;

    private VideoEditPlayer player;
    /**
     * Stays visible from showSettings until the player prepares or reports an error, and save
     * clicks are ignored while it is visible.
     */
    private View loadingView;
    private FrameLayout toolsPanel;
    private ViewGroup rootView;
    /**
     * Written in onPause from getAllSectionProgress and used on a later resume only in resume mode
     * 2, and only when greater than zero.
     */
    private int savedProgress;

    protected ViewGroup getRootView() {
        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.durec_back) {
                onBackPressed();
            } else if (id == R.id.durec_save) {
                // Ignores save while the video is still loading or the activity is closing, so
                // onSaveClicked never runs before the player has prepared.
                if (isFinishing() || isDestroyed() ||
                        loadingView.getVisibility() == View.VISIBLE) {
                    return;
                }
                onSaveClicked();
            }
        }
    };

    /**
     * Read on every prepare: true applies the speed adaptation to the current project, false
     * releases it. Subclasses change it through setAutoApply.
     */
    private boolean autoApply = true;
    private final Mi5SpeedAdapter speedController = new Mi5SpeedAdapter();
    /**
     * Only the first onResume loads the video. Later resumes reuse the loaded player and only
     * reposition it.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On an invalid intent the activity finishes before setContentView, and the return keeps
        // showSettings from looking up views that were never inflated.
        if (!resetView()) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_Compat_NotificationActionText);
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_with_player_activity);
        showSettings();
    }

    public String getVideoPath() {
        return videoPath;
    }

    private boolean resetView() {
        Intent intent = getIntent();

        String videoPath = intent.getStringExtra("extra_video_path");
        // A missing extra and an empty string are both rejected here, before the subclass check
        // runs.
        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }
        // subclass implement check logic
        if (!isIntentValid(intent)) {
            return false;
        }
        this.videoPath = videoPath;
        return true;
    }

    private void showSettings() {
        rootView = (ViewGroup) this.findViewById(R.id.root);
        loadingView = findViewById(R.id.edit_video_loading);
        loadingView.setVisibility(View.VISIBLE);

        // applyStoredLocale goes through getPlayer, so it has to run after initPlayer has assigned
        // the player.
        unregisterQuitReceiver();
        initPlayer();
        applyStoredLocale();
        toolsPanel = (FrameLayout) findViewById(R.id.edit_video_tools_panel);
        View promotionBtn = findViewById(R.id.edit_video_promotion);;
        // hasPromotion returns false unless a subclass overrides it, so the button is hidden by
        // default.
        if (hasPromotion()) {
            promotionBtn.setVisibility(View.VISIBLE);
            promotionBtn.setOnClickListener(v ->  {
                ReceiveADDetailActivity.start(this);
                ReceiveAdReport.reportEntranceClick(ReceiveAdConfig.getInstance(this).isRecvAdEnabled(),
                        "video_edit");
            });
        } else {
            promotionBtn.setVisibility(View.GONE);
        }
    }

    private void unregisterQuitReceiver() {
        TextView tv = ((TextView) findViewById(R.id.durec_title));
        // The title and the save label come from the subclass resource ids, and back and save
        // share one click listener.
        tv.setText(getTitleRes());

        findViewById(R.id.durec_back).setOnClickListener(clickListener);
        TextView tvSave = (TextView) findViewById(R.id.durec_save);
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setText(getString(getSaveTextRes()));
        tvSave.setOnClickListener(clickListener);
    }


    protected abstract int getTitleRes();
    protected abstract int getSaveTextRes();

    public VideoEditPlayer getPlayer() {
        return player;
    }

    private void initPlayer() {
        player = (VideoEditPlayer) findViewById(R.id.edit_video_player);
        player.updateOverlayLayout(false);
        player.setMediaControllerVisibility(View.GONE);
        player.addPreparedListener(new ExoVideoPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(ExoVideoPlayer mp) {
                // Order on prepare: hide the loading view, let the subclass react, then apply or
                // release the speed adaptation for the current project.
                loadingView.setVisibility(View.GONE);

                onPlayerPrepared(player);

                if (autoApply) {
                    speedController.applySpeedAdaptation(videoPath, ProjectManager.getCurrentProject(), player);
                } else {
                    speedController.releaseAdaptation();
                }
            }
        });
        player.addCompletionListener(new ExoVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoVideoPlayer mp) {
                // Playback reaching the end is passed to subclasses as a pause.
                onPlayerPaused(BaseVideoEditActivity.this.player);
            }
        });
        player.addErrorListener(new ExoVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoVideoPlayer mp, Exception e) {
                loadingView.setVisibility(View.GONE);
                showPlayErrorDialog();
                // The logged value joins the video path and the exception message. Returning true
                // marks the error as handled.
                Analytics.logKeyValueFlag("video_details",
                        "play_erro", videoPath + "_edit_" + e.getMessage(), true);
                onPlayError(player, e);
                return true;
            }
        });
    }

    protected void applyStoredLocale() {
        // Subclasses can override this to pass different time render flags to the player.
        getPlayer().setTimeRenderFlags(14);
    }

    private void showPlayErrorDialog() {
        // The error callback can arrive after the activity is destroyed, and showing a dialog then
        // is skipped.
        if (isDestroyed()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(BaseVideoEditActivity.this);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);

        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = contentView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView content = contentView.findViewById(R.id.emoji_message);
        content.setText(android.R.string.VideoView_error_text_unknown);
        dialog.setDialogContent(contentView);

        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Every dismissal finishes the activity, so the editor always closes after the user
        // acknowledges a playback error.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void setToolContent(View toolView) {
        // Needs showSettings to have run first, because toolsPanel is null until then. Any earlier
        // tool view is removed before the new one is added.
        toolsPanel.removeAllViews();
        toolsPanel.addView(toolView);
    }

    public void setToolLayout(int toolLayout) {
        toolsPanel.removeAllViews();
        LayoutInflater.from(this).inflate(toolLayout, toolsPanel, true);
    }

    private void loadVideoAsync() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread, so an overriding check may be slow. On failure the
                // toast and the loading-view change are posted to the UI thread.
                if (!isValidVideo(videoPath)) {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong(getApplicationContext(),
                                    appstacks.message.R.string.Widget_Compat_NotificationActionText);
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                    finish();
                    return;
                }

                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have started finishing between the post and this run,
                        // and then the player is left alone.
                        if (isFinishing() || isDestroyed()) {
                            Logger.debug("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                            return;
                        }
                        if (videoPath != null) {
                            player.setVideoPath(videoPath);
                            // Seeks to the project start once the path is set.
                            restoreSeekPosition();
                        }
                    }
                });
            }
        });
    }

    protected void setAutoApply(boolean apply) {
        autoApply = apply;
    }

    protected void pausePlayback() {
        player.resetPlayback();
    }

    protected void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public void onBackPressed() {
        if(shouldConfirmExit()){
            showExitDialog();
        }else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(BaseVideoEditActivity.this);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);

        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = contentView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView content = contentView.findViewById(R.id.emoji_message);
        content.setText(appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar);
        dialog.setDialogContent(contentView);

        // The positive button saves and the negative button reports a cancel and closes. Touching
        // outside just dismisses, and the user stays in the editor.
        dialog.setPositiveButton(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                onSaveClicked();
            }
        });

        dialog.setNegativeButton(appstacks.message.R.string.Theme_AppCompat_NoActionBar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                TrimDetailsReport.reportTrimCancel();
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected abstract boolean shouldConfirmExit();

    // SAVE button click
    protected abstract void onSaveClicked();
    protected abstract void onPlayerAttached(VideoEditPlayer player);

    // Callback
    protected void onPlayError(VideoEditPlayer player, Exception exception) {

    }
    /**
     * Called off the UI thread from loadVideoAsync. The default accepts every path.
     */
    protected boolean isValidVideo(String videoPath) {
        return true;
    }

    // 1: seek to the project start, 2: restore the saved progress
    protected int getResumeMode() {
        // Returning any value other than 1 or 2 makes later resumes skip both repositioning
        // branches.
        return 2;
    }
    /**
     * Called after the loading view is hidden and before the speed adaptation is applied.
     */
    protected void onPlayerPrepared(VideoEditPlayer mp) {
    }

    protected void onPlayerPaused(VideoEditPlayer mp) {
    }

    /**
     * Whether the input intent holds what the editor needs.
     */
    protected boolean isIntentValid(Intent data) {
        return true;
    }

    protected boolean shouldAutoPlay() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before loading or repositioning, so the player always carries the
        // current project's info.
        onPlayerAttached(player);
        player.setVideoEditPlayerInfo(ProjectManager.getCurrentProject());
        if (firstResume) {
            loadVideoAsync();
            firstResume = false;
        } else {
            if (player == null) {
                return;
            }
            if (shouldAutoPlay()) {
                player.resetToStart();
            }

            // Example: pausing at 4200 ms stores 4200, and this resume restores it. A stored 0
            // leaves the position as resetToStart set it.
            if (getResumeMode() == 2) {
                if (savedProgress > 0) {
                    player.updateSectionsPosition(savedProgress);
                }
            } else if (getResumeMode() == 1) {
                restoreSeekPosition();
            }
        }
    }

    private void restoreSeekPosition() {
        EditProject filter = ProjectManager.getCurrentProject();
        // A trim range starting at 0 or later wins. Otherwise a cut range starting at or before 0,
        // for example 0 to 3000, seeks to 3000, past the cut part. With neither, the position is
        // left unchanged.
        if (filter.trimRange != null && filter.trimRange.start >= 0) {
            player.seekTo((int) filter.trimRange.start);
        } else if (filter.cutRange != null && filter.cutRange.start <= 0) {
            player.seekTo((int) filter.cutRange.end);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // The progress is read before stop so that the value still reflects where playback
            // was.
            savedProgress = player.getAllSectionProgress();
            player.stop();
        }
        // Released here and applied again at the next prepare.
        speedController.releaseAdaptation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
        speedController.releaseAdaptation();
    }

    protected boolean hasPromotion() {
        return false;
    }
}
