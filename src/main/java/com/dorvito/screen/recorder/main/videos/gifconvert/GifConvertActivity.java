/*
 * Lets the user pick a range of a video and turn it into a GIF. The video path from the intent
 * feeds an ExoGLVideoPlayer. When the player first reports prepared, ten thumbnails are grabbed on
 * a background thread and handed to GifConvertView, and its preview button is enabled afterwards.
 * The picker drives seeking, conversion through GifConvertTask, and a preview screen opened for
 * result. The converting and cancelRequested flags are shared by the progress cancel button, back
 * handling and the result callback, so a back press cancels a running conversion instead of
 * leaving.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.player.exo.ExoGLVideoPlayer;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.IOException;

public class GifConvertActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key written by launch and read in resetView. A missing or empty value closes the
     * screen.
     */
    private static final String EXTRA_VIDEO_PATH = "extra_video_path";
    /**
     * Request code for the preview screen. onActivityResult reacts only to this code together with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_PREVIEW_EDIT_VIDEO = 279;

    private long duration;
    private String videoPath;
    private ExoGLVideoPlayer player;
    private View loadingView;
    private VideoEditProgressView progressView;


    /**
     * Set on the first prepared callback. It gates startPlayback and pausePlayback and keeps frame
     * extraction from running again on later prepares.
     */
    private boolean playerReady = false;
    /**
     * Playback position saved in onPause and sought back to in onResume.
     */
    private int lastPosition;
    private boolean converting;
    private boolean cancelRequested;
    /**
     * Converter of the running or last conversion, kept so it can be cancelled before a new one
     * starts and when the screen is destroyed.
     */
    private GifConverter convertTask;

    private GifConvertView convertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView when no path was passed; resetView has already called
        // finish in that case.
        if (!resetView()) {
            return;
        }
        setContentView(R.layout.durec_gif_convert_layout);
        showSettings();
    }

    private boolean resetView() {
        // TextUtils.isEmpty treats both null and an empty string as missing.
        String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        if (TextUtils.isEmpty(path)) {
            applyStoredLocale();
            return false;
        }
        videoPath = path;
        return true;
    }

    private void applyStoredLocale() {
        ToastUtils.showLong(android.R.string.VideoView_error_text_unknown);
        finish();
    }

    private void showSettings() {
        loadingView = findViewById(R.id.gif_convert_loading);
        loadingView.setVisibility(View.VISIBLE);

        unregisterQuitReceiver();

        initPlayer();
        initProgress();


        convertView = (GifConvertView) findViewById(R.id.gif_converter_view);
        // Preview stays disabled until extraction succeeds and setVideoInfo has given the view the
        // duration.
        convertView.setPreviewBtnEnabled(false);
        convertView.setGifConvertOperation(new GifConvertView.GifConvertOperation() {
            @Override
            public void seekTo(int position) {
                player.seekTo(position);
            }

            @Override
            public void convert() {
                startConvert();
            }

            @Override
            public void preview() {
                goToPreview();
            }
        });

    }

    private void unregisterQuitReceiver() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_video_to_gif);
        findViewById(R.id.durec_back).setOnClickListener(this);
    }

    private void initPlayer() {
        player = (ExoGLVideoPlayer) findViewById(R.id.gif_converter_player);
        player.setAutoPlay(false);
        player.setOnPreparedListener(new ExoVideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoVideoPlayer mp) {
                // Duration is stored before extraction starts, because extractFrames reads this
                // field to space the thumbnails and set the picker's maximum.
                duration = mp.getDuration();
                loadingView.setVisibility(View.GONE);
                // Extraction runs only on the first prepare. Later prepares only refresh the
                // duration and hide the loading view.
                if (!playerReady) {
                    startFrameExtraction();
                }
                playerReady = true;
            }
        });
        player.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        player.setOnCompletionListener(new ExoVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoVideoPlayer mp) {
                player.restart();
            }
        });
        player.setOnErrorLietener(new ExoVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoVideoPlayer mp, Exception e) {
                loadingView.setVisibility(View.GONE);
                // Returning true marks the error as handled. The dialog shown here finishes the
                // screen when it is dismissed.
                showPlayerError();
                return true;
            }
        });
        player.setVideoPath(videoPath);
    }

    private void initProgress() {
        progressView = (VideoEditProgressView) findViewById(R.id.gif_convert_progress);
        progressView.setProgressText(appstacks.message.R.string.Widget_MaterialComponents_TabLayout_Colored);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap per conversion cancels. startConvert and onCancel clear the
                // flag so the next conversion can be cancelled again.
                if (!cancelRequested) {
                    cancelConvert();
                }
                cancelRequested = true;
            }
        });
    }

    private void startFrameExtraction() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    extractFrames();
                    // Results go back to the main thread, and the finishing or destroyed check
                    // keeps them away from the views of a closed screen.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed()) {
                                Logger.log("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                                return;
                            }
                            convertView.setVideoInfo(duration);
                            convertView.setPreviewBtnEnabled(true);
                        }
                    });
                } catch (IOException e) {
                    // An IOException from the grabber hides the loading view, then shows the error
                    // toast and closes the screen through applyStoredLocale.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            applyStoredLocale();
                        }
                    });
                }
            }
        });
    }

    private void extractFrames() throws IOException {
        VideoFrameGrabber grabber = new VideoFrameGrabber();
        int count = 10;
        grabber.setGrabMaxSmallWidth(360);
        grabber.setPath(videoPath);
        convertView.setMax((int) duration);
        convertView.clearThumbnails();
        // Duration is multiplied by 1000 for the grabber and split into count equal steps. With
        // duration 5000 the step is 500000, and the loop grabs at 0, 500000 and so on up to
        // 4500000, which is ten frames. The scaled value is a multiple of 1000, so it divides by
        // 10 exactly and any positive duration gives ten thumbnails. A duration of 0 runs the loop
        // zero times.
        long intervalUs = duration * 1000 / count;
        for (long i = 0; i < duration * 1000; i = i + intervalUs) {
            Bitmap b = grabber.getThumbnailBitmapAt(i, false);
            convertView.setThumbnail(b);
        }
        grabber.release();
    }

    private void showPlayerError() {
        // A player error can arrive after the activity is destroyed, and no dialog is built then.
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
        // Any dismissal, including the positive button, finishes the screen. Touches outside
        // cannot dismiss it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void startPlayback() {
        // Ignored until the first prepare, so play-button taps before then do nothing.
        if (player == null || !playerReady) {
            return;
        }
        player.start();
        player.refreshControls();
    }

    private void pausePlayback() {
        if (player == null || !playerReady) {
            return;
        }
        player.pause();
        player.refreshControls();
    }

    private void goToPreview() {
        pausePlayback();
        // The picked range is copied into a new EditProject for the preview; its first and second
        // values become the trim start and end.
        Pair<Long, Long> range = convertView.getRange();
        EditProject project = new EditProject();
        project.videoPath = videoPath;
        project.trimRange = new EditProject.TrimRange();
        project.trimRange.start = range.first;
        project.trimRange.end = range.second;

        // Opened for result. If the preview converts successfully it returns RESULT_OK, and
        // onActivityResult then closes this screen too.
        GifConvertPreviewActivity.launch(GifConvertActivity.this, project, new String[0], REQUEST_CODE_PREVIEW_EDIT_VIDEO);
        reportPlayEvent();
    }

    private void startConvert() {
        pausePlayback();
        // Cancels any earlier conversion before convertTask is replaced, so the old converter is
        // not dropped while it may still run.
        cancelConvert();
        converting = true;
        cancelRequested = false;
        convertTask = new GifConverter();
        // converterListener clears converting on success, cancel and failure, which ends the
        // back-press cancel behaviour.
        GifConvertTask.convert(this, videoPath, convertView.getRange(), convertTask, progressView, converterListener);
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
            finish();
        }

        @Override
        public void onCancel() {
            converting = false;
            // Clearing cancelRequested lets the cancel button work for a later conversion.
            cancelRequested = false;
        }

        @Override
        public void onFailure() {
            converting = false;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PREVIEW_EDIT_VIDEO && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The first onResume follows onCreate, where the player was just given its path, so
     * resumePlayer is skipped only then.
     */
    private boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            resumePlayer();
        }
        if (player != null) {
            // Seeks only to a positive saved position, so a new screen starts from the beginning.
            if (lastPosition > 0) {
                player.seekTo(lastPosition);
            }
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            lastPosition = player.getCurrentPosition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is stopped whenever the screen stops, and the next onResume calls resume on
        // it.
        stopPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the progressView check and the checks in cancelConvert and stopPlayer cope with a
        // screen that finished in onCreate before these fields were set.
        if (progressView != null) {
            progressView.hide();
        }
        cancelConvert();
        stopPlayer();
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // While converting, back only cancels and the screen stays. Once a callback clears
        // converting, back works normally again.
        if (converting) {
            cancelConvert();
        } else if (convertView.isEdited()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) v.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.emoji_message))
                .setText(appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar);

        dialog.setCustomView(v);
        dialog.setPositiveButton(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses first, then converts the range currently picked.
                startConvert();
            }

        });
        dialog.setNegativeButton(appstacks.message.R.string.Theme_AppCompat_NoActionBar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TrimDetailsReport.reportTrimCancel();
                // The discard path reports the cancel, then closes without converting.
                finish();
            }
        });
        // Touching outside only dismisses the dialog. The dismiss listener is empty, so the user
        // stays on this screen.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    private void reportPlayEvent() {
        Analytics.logKeyValue("trim_details", "play_selected", null);
    }

    public static void launch(Context context, String videoPath) {
        Intent intent = new Intent(context, GifConvertActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, videoPath);
        // NEW_TASK lets a caller start this screen from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "gif-convert";
    }
}
