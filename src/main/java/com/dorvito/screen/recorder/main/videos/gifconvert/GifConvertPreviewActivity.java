/*
 * Full-screen preview of a trim range before GIF conversion. launch stores the EditProject and
 * extra file paths in static fields and starts this screen for result. onCreate reads them, picks
 * orientation from the video size, sets up a VideoEditPreviewPlayer and starts playback. The save
 * button converts the project's trim range through GifConvertTask after a length check, adding a
 * progress view to the root on first use. A successful conversion sets RESULT_OK and finishes, and
 * player position and play state are saved in onPause and restored in onStart.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.player.BaseMediaController;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.media.util.Size;

public class GifConvertPreviewActivity extends BaseActivity implements BaseMediaController.ControllerVisibilityListener {

    /**
     * Static hand-off from launch, shared by every instance and kept after this screen finishes
     * until the next launch replaces it.
     */
    private static EditProject project;
    private static String[] extraFilePaths;
    private VideoEditPreviewPlayer previewPlayer;
    private int resumePosition;
    private boolean wasPlaying = false;
    private boolean playerReady;
    private boolean started = false;

    private VideoEditProgressView progressView;
    private boolean converting;
    private boolean cancelRequested;
    private ViewGroup rootView;
    private View loadingView;

    private GifConverter convertTask;

    /**
     * true sets only the layout flags, so content draws behind visible system bars. false adds the
     * immersive, fullscreen, hide-navigation and low-profile flags, which also hide the bars.
     */
    private void setFullscreen(boolean fullscreen) {
        int visibility;
        if (fullscreen) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finishes unless launch supplied a project with a video path. Nothing below runs then,
        // which is why the lifecycle methods check their fields for null.
        if (project == null || TextUtils.isEmpty(project.videoPath)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_preivew);
        // Orientation is requested right after setContentView, before the player is set up.
        resetView();
        rootView = (ViewGroup) findViewById(R.id.root);
        loadingView = findViewById(R.id.preview_video_loading);
        loadingView.setVisibility(View.VISIBLE);
        showSettings();
        playPreview();
    }

    private void resetView() {
        Size videoSize = FileHelper.getVideoSize(project.videoPath);
        setOrientationByVideo(videoSize.getWidth(), videoSize.getHeight());
    }

    private void showSettings() {
        previewPlayer = (VideoEditPreviewPlayer) findViewById(R.id.durec_video_edit_preview_player);
        previewPlayer.enableRenders(extraFilePaths);
        previewPlayer.setTimeRenderFlags(2);
        previewPlayer.setVideoEditPlayerInfo(project);
        previewPlayer.addPreparedListener(new ExoVideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoVideoPlayer mp) {
                // Because of started, only the first prepare hides the loading view and starts
                // playback. playerReady is set on every prepare, including those after onStart
                // resets it.
                if (!started && previewPlayer != null) {
                    started = true;
                    loadingView.setVisibility(View.GONE);
                    previewPlayer.setVisibility(View.VISIBLE);
                    previewPlayer.start();
                }
                playerReady = true;
            }
        });
        previewPlayer.addStateListener(new ExoVideoPlayer.PlayerStateListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState, int playbackSpeed) {
                // 4: playback has ended
                if (!(playWhenReady && playbackState == 4)) {
                    return;
                }
                // Only an end of playback with playWhenReady true reaches this call.
                previewPlayer.onControllerHidden();
            }
        });
        previewPlayer.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewPlayer.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Conversion starts only when isWithinLimit accepts the range. Otherwise a toast
                // is shown and nothing else happens.
                if (isWithinLimit()) {
                    startConvert();
                } else {
                    ToastUtils.show(appstacks.message.R.string.Widget_MaterialComponents_FloatingActionButton);
                }
            }
        });
        previewPlayer.addErrorListener(new ExoVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoVideoPlayer mp, Exception e) {
                loadingView.setVisibility(View.GONE);
                showErrorDialog();
                // The error is logged with the video path and the exception message, then true is
                // returned to mark it handled.
                Analytics.logKeyValueFlag("video_details", "play_erro",
                        project.videoPath + "_gif_preview_" + e.getMessage(), true);
                return true;
            }
        });
        previewPlayer.setOnControllerVisibilityChangeListener(this);
        previewPlayer.refreshLayout();
    }

    /**
     * Creates the progress view on the first call only and adds it to the root. Later calls return
     * at once, so repeated saves reuse one view.
     */
    private void unregisterQuitReceiver() {
        if (progressView != null) {
            return;
        }
        progressView = new VideoEditProgressView(this);

        progressView.setProgressText(appstacks.message.R.string.Widget_MaterialComponents_TabLayout_Colored);

        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap per conversion cancels; startConvert and onCancel clear the
                // flag again.
                if (!cancelRequested) {
                    cancelConvert();
                }
                cancelRequested = true;
            }
        });
        rootView.addView(progressView);
    }

    private void startConvert() {
        unregisterQuitReceiver();
        previewPlayer.pause();
        cancelConvert();
        converting = true;
        cancelRequested = false;
        convertTask = new GifConverter();
        // The project's trim range becomes the same start and end pair that GifConvertActivity
        // takes from its picker.
        Pair<Long, Long> pair = new Pair<>(project.trimRange.start, project.trimRange.end);
        GifConvertTask.convert(this, project.videoPath, pair, convertTask, progressView, converterListener);
    }

    private void cancelConvert() {
        if (convertTask != null) {
            convertTask.cancel();
        }
    }

    private GifConvertTask.ResultCallback converterListener = new GifConvertTask.ResultCallback() {
        @Override
        public void onSuccess() {
            converting = false;
            // -1 equals RESULT_OK, which makes GifConvertActivity's onActivityResult close that
            // screen as well.
            setResult(-1);
            finish();
        }

        @Override
        public void onCancel() {
            converting = false;
            cancelRequested = false;
        }

        @Override
        public void onFailure() {
            converting = false;
        }
    };

    private void showErrorDialog() {
        if (isDestroyed()) {
            return;
        }

        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) v.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.emoji_message)).setText(android.R.string.VideoView_error_text_unknown);

        dialog.setCustomView(v);
        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void playPreview() {
        previewPlayer.setVideoPath(project.videoPath);
        previewPlayer.start();
    }

    private boolean isWithinLimit() {
        // Both ends are divided by 100 with truncation, and their difference must be at most 200.
        // Start 1000 with end 21050 gives 10 and 210, a difference of 200, which passes; end 21100
        // gives 211, a difference of 201, which fails.
        int startS = (int) (project.trimRange.start / 100);
        int endS = (int) (project.trimRange.end / 100);
        int duration = endS - startS;
        return duration <= 20 * 10;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (previewPlayer != null) {
            // playerReady is cleared and playback reset. The prepared listener sets the flag
            // again, and until then onPause keeps the last saved values.
            playerReady = false;
            previewPlayer.resetPlayback();
            // Restores only a positive saved position. start is called before the seek when the
            // player was playing at the last pause.
            if (resumePosition > 0) {
                if (wasPlaying) {
                    previewPlayer.start();
                }
                previewPlayer.seekTo(resumePosition);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves position and play state only once prepared, so a pause before preparing keeps the
        // earlier values.
        if (previewPlayer != null && playerReady) {
            resumePosition = previewPlayer.getCurrentPosition();
            wasPlaying = previewPlayer.isPlaying();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressView != null) {
            progressView.hide();
        }
        cancelConvert();
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }


    @Override
    public void onBackPressed() {
        // Back during a conversion cancels instead of leaving. Once a callback clears converting,
        // back leaves normally.
        if (converting) {
            cancelConvert();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // A shown controller keeps the system bars visible over the stable layout, and an
        // invisible one hides them. GONE changes nothing.
        if (visibility == View.VISIBLE) {
            setFullscreen(true);
        } else if (visibility == View.INVISIBLE) {
            setFullscreen(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a configuration change the decor view is redrawn and the player lays itself out
        // again.
        getWindow().getDecorView().invalidate();
        if (previewPlayer != null) {
            previewPlayer.refreshLayout();
        }
    }


    private void setOrientationByVideo(int width, int height) {
        // Taller-than-wide or zero-sized videos get portrait and the rest landscape. 1080x1920
        // gives portrait, while 1920x1080 and 1080x1080 give landscape.
        if (width < height || width == 0 || height == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Sets the static fields before starting, so onCreate can read them. An empty array, as
     * GifConvertActivity passes, is accepted.
     */
    public static void launch(Activity activity, EditProject project, String[] extraFilePaths, int requestCode) {
        GifConvertPreviewActivity.project = project;
        GifConvertPreviewActivity.extraFilePaths = extraFilePaths;
        Intent intent = new Intent(activity, GifConvertPreviewActivity.class);
        activity.startActivityForResult(intent, requestCode);

    }

    @Override
    public String getActivityAlias() {
        return "GifConvertPreviewActivity";
    }
}
