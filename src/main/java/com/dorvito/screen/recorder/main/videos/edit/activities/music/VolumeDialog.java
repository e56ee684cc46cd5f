/*
 * Previews one audio file at an adjustable volume and reports the chosen volume. show() prepares a
 * TrackPlayer in the background and opens the dialog only if preparation succeeds. The negative
 * button toggles playback from the beginning. The positive button sends the slider value to the
 * listener and closes the dialog. Closing always stops the player and calls onDismissed.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.media.audioprocess.TrackPlayer;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class VolumeDialog extends CustomDialog {

    /**
     * onVolumeChanged receives the slider value in the range 0.0–2.0. onCancelled fires when
     * preparation fails, and it is called on the background thread, not the UI thread.
     */
    public interface OnVolumeChangeListener {
        void onVolumeChanged(float volume);

        void onCancelled();

        void onDismissed();
    }

    private SeekBar seekBar;

    private TrackPlayer player;

    private String musicPath;
    private float volume;

    private OnVolumeChangeListener listener;

    public VolumeDialog(Context context, String musicPath, float currentVolume, OnVolumeChangeListener listener) {
        super(context);
        this.musicPath = musicPath;
        this.listener = listener;
        this.volume = currentVolume;
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.durec_volume_dialog, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        // Creates the player before any button handler can run. The handlers use it without a null
        // check.
        setupViews(contentView);
        setCustomView(contentView);
        setTitle(appstacks.message.R.string.TextAppearance_MaterialComponents_Subtitle1);
        setCloseButtonVisible(true);
        setCancelable(true);
        setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each start plays from time 0 rather than resuming. A press during playback only
                // pauses.
                if(!player.isPlaying()) {
                    setNegativeButtonText(appstacks.message.R.string.TextAppearance_Design_HelperText);
                    player.setStartTime(0L);
                    player.start();
                    TrimDetailsReport.reportVolumePreview();
                } else {
                    setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                    player.pause();
                }
            }
        });
        setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress 0–200 maps to 0.0–2.0, so progress 120 gives 1.2. This is the value the
                // player was already using.
                volume = seekBar.getProgress() / 100f;
                if(VolumeDialog.this.listener != null) {
                    VolumeDialog.this.listener.onVolumeChanged(volume);
                }
                dismiss();
                TrimDetailsReport.reportVolumeSave();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for confirm, close button, back and outside touches alike, so playback
                // never outlives the dialog.
                player.stop();
                if(VolumeDialog.this.listener != null) {
                    VolumeDialog.this.listener.onDismissed();
                }
            }
        });
        setCanceledOnTouchOutside(true);
    }

    private void setupViews(final View contentView) {
        player = new TrackPlayer();
        // Once the player is prepared, the button label is reset on the UI thread.
        player.setOnPreparedListener(new TrackPlayer.OnTrackPreparedListener() {
            @Override
            public void onPrepared(TrackPlayer p) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                    }
                });
            }
        });
        player.setOnErrorListener(new TrackPlayer.OnTrackErrorListener() {
            @Override
            public void onError(final TrackPlayer player, Exception e) {
                // On a playback error, the player is stopped on the UI thread, a toast is shown
                // and the button label is reset. The dialog stays open.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.stop();
                        ToastUtils.show(R.string.durec_play_audio_error);
                        setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                    }
                });
            }
        });
        seekBar = (SeekBar) contentView.findViewById(R.id.seekbar);
        seekBar.setMax(200);
        // Uses the same ×100 mapping as confirm, so 0.75 becomes 75. The player gets the unhalved
        // value, unlike the background-music dialog.
        seekBar.setProgress((int) (volume * 100));
        player.setVolume(seekBar.getProgress() / 100f);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                player.setVolume(progress / 100f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReport.reportVolumeMove("volume");
            }
        });
    }

    @Override
    public void show() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Preparation runs in the background. The dialog is shown on the UI thread only
                // after prepare() succeeds.
                player.setDataSource(musicPath);
                if(!player.prepare()) {
                    if(listener != null) {
                        listener.onCancelled();
                    }
                } else {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VolumeDialog.super.show();
                        }
                    });
                }
            }
        });
    }
}
