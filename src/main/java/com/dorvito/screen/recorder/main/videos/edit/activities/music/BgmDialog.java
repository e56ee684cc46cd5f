/*
 * Shows a dialog for editing one background-music clip. The user picks a trim range, a volume for
 * the clip and for a second track, and whether to loop, and can preview before confirming. show()
 * prepares the players on a worker thread and opens the dialog only if preparation succeeds. The
 * negative button starts or pauses the preview. The positive button sends the chosen values to
 * OnBgmChangeListener. AudioPlayer plays the clip file (dataSource), and the optional TrackPlayer
 * plays musicPath. While the TrackPlayer plays, a poller adjusts its speed from the clip list.
 * Closing the dialog stops both players and the poller.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.player.audio.AudioPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.media.audioprocess.TrackPlayer;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.media.util.MessagePoller;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

public class BgmDialog extends CustomDialog {

    /**
     * Callbacks run on the UI thread. onCancelled fires when preparation in show() fails or the
     * TrackPlayer reports an error. onDismissed receives the loop state current at close, whether
     * or not the user confirmed.
     */
    public interface OnBgmChangeListener {
        /**
         * Background music modified
         */
        void onConfirmed(float audioVol, float musicVol, boolean loop, Pair<Integer, Integer> range);

        /**
         * Audio could not be prepared or played
         */
        void onCancelled();

        /**
         * Dialog has been dismissed
         */
        void onDismissed(boolean loop);
    }

    /**
     * Set from the showSound argument. When false, no TrackPlayer is created, musicPlayer stays
     * null and the audio item row is hidden.
     */
    private boolean useMusicPlayer;

    private DuSwitchButton loopSwitch;
    private BGMRangePickView rangePickView;
    private SeekBar musicSeekBar;
    private SeekBar audioSeekBar;
    private View audioItemView;

    private AudioPlayer audioPlayer;
    private TrackPlayer musicPlayer;

    /**
     * The clip's file, played by audioPlayer and drawn by the range picker.
     */
    private String dataSource;
    /**
     * The clip's startTime and endTime, truncated to int. They bound the TrackPlayer's preview.
     */
    private Pair<Integer, Integer> sourceRange;
    private String musicPath;
    private float musicVolume;
    private float audioVolume;
    /**
     * The trim inside the clip file, taken from sourceStart and sourceEnd. readRange overwrites it
     * from the picker.
     */
    private Pair<Integer, Integer> range;

    /**
     * The TrackPlayer preview length used when looping, measured from sourceRange.first.
     */
    private int rangeLength;
    private boolean loop;
    private OnBgmChangeListener listener;
    private List<EditProject.MusicEntry> clips;

    private MessagePoller eventBus = new MessagePoller();
    /**
     * Each time the poll task runs, it sets the TrackPlayer's speed to the one TimeMapper gives
     * for the player's current time within clips. It returns false while the player is playing and
     * true once the player is missing or stopped.
     */
    private MessagePoller.PollTask subscriber = new MessagePoller.PollTask(200, 200) {
        @Override
        public boolean isComplete(Object param) {
            // Read into a local once, so the null check and the calls use the same reference.
            TrackPlayer player = musicPlayer;
            if(player != null && player.isPlaying()) {
                player.setSpeed(TimeMapper.getSpeedAt(player.getCurrentTime(), clips));
                return false;
            }
            return true;
        }
    };

    public BgmDialog(Context context, String musicPath, float currentAudioVolume, List<EditProject.MusicEntry> clips,
                     boolean showSound, int rangeLength, EditProject.MusicClip currentClip, OnBgmChangeListener listener) {
        super(context);
        this.musicPath = musicPath;
        this.audioVolume = currentAudioVolume;
        this.clips = clips;
        this.useMusicPlayer = showSound;
        this.rangeLength = rangeLength;
        dataSource = currentClip.path;
        sourceRange = new Pair<>((int) currentClip.startTime, (int) currentClip.endTime);
        range = new Pair<>((int) currentClip.sourceStart, (int) currentClip.sourceEnd);
        musicVolume = currentClip.volume;
        loop = currentClip.loop;
        this.listener = listener;
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_bgm_dialog_width));
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.durec_bgm_dialog,
                null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setCustomView(contentView);
        bindViews(contentView);
        setTitle(appstacks.message.R.string.Base_Widget_AppCompat_PopupWindow);
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);

        // Toggles the preview. With a TrackPlayer, nothing playing means both players start; if
        // either one is playing, both pause. Without a TrackPlayer, only audioPlayer is toggled.
        // The range picker is disabled during playback so the range cannot change mid-preview.
        setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(musicPlayer != null) {
                    if(!musicPlayer.isPlaying() && !audioPlayer.isPlaying()) {
                        readRange();
                        // In loop mode the TrackPlayer plays rangeLength from the start. For
                        // example, sourceRange (1000, 5000) with rangeLength 8000 gives the range
                        // (1000, 9000). Otherwise it plays sourceRange unchanged.
                        if(loop) {
                            musicPlayer.setRange(new Pair<>(sourceRange.first, sourceRange.first + BgmDialog.this.rangeLength));
                        } else {
                            musicPlayer.setRange(sourceRange);
                        }
                        musicPlayer.setStartTime(sourceRange.first);
                        musicPlayer.start();
                        if(range != null) {
                            audioPlayer.setRange(range);
                        }
                        // The clip always restarts from the beginning of the picked range rather
                        // than resuming.
                        audioPlayer.seekTo(0);
                        audioPlayer.start();
                        ((CustomDialog) dialog).setNegativeButtonText(appstacks.message.R.string.TextAppearance_Design_HelperText);
                        TrimDetailsReport.reportMusicPreview();
                        rangePickView.setEnabled(false);
                        // Starts speed polling only for TrackPlayer playback. It is stopped on
                        // pause and on dismiss.
                        eventBus.start(subscriber);
                    } else {
                        musicPlayer.pause();
                        audioPlayer.pause();
                        ((CustomDialog) dialog).setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                        rangePickView.setEnabled(true);
                        eventBus.stop(subscriber);
                    }
                } else {
                    if(audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        ((CustomDialog) dialog).setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                        rangePickView.setEnabled(true);
                    } else {
                        readRange();
                        if(range != null) {
                            audioPlayer.setRange(range);
                        }
                        audioPlayer.seekTo(0);
                        audioPlayer.start();
                        ((CustomDialog) dialog).setNegativeButtonText(appstacks.message.R.string.TextAppearance_Design_HelperText);
                        TrimDetailsReport.reportMusicPreview();
                        rangePickView.setEnabled(false);
                    }
                }
            }
        });
        setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Takes the latest picker selection, so a range edited without previewing is still
                // used.
                readRange();

                // An empty or reversed range shows a toast and returns without dismissing, so the
                // user can correct it.
                if((range.second - range.first) <= 0) {
                    ToastUtils.showLong(R.string.durec_music_duration_limit_prompt);
                    return;
                }

                // Slider progress maps to 0.0–2.0 unscaled, so progress 150 is sent as 1.5.
                // Without the audio row, audioVolume keeps the value passed to the constructor.
                if(useMusicPlayer) {
                    audioVolume = audioSeekBar.getProgress() / 100f;
                    musicVolume = musicSeekBar.getProgress() / 100f;
                } else {
                    musicVolume = musicSeekBar.getProgress() / 100f;
                }

                if(listener != null) {
                    listener.onConfirmed(audioVolume, musicVolume, loop, range);
                }
                dismiss();
            }
        });
        // Runs on every close, whether by confirm, error, close button or outside touch, so both
        // players and the poller are always stopped here.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                audioPlayer.stop();
                if(musicPlayer != null) {
                    musicPlayer.stop();
                }
                if(listener != null) {
                    listener.onDismissed(loop);
                }
                if(eventBus != null) {
                    eventBus.stop(subscriber);
                }
            }
        });
    }

    /**
     * The players are created before any slider or switch listener is attached, because those
     * listeners use them immediately. The initial setProgress calls come before the listeners are
     * set, so they trigger no callbacks.
     */
    private void bindViews(View contentView) {
        audioItemView = contentView.findViewById(R.id.bgm_audio_item);
        musicSeekBar = (SeekBar) contentView.findViewById(R.id.bgm_music_seekbar);
        audioSeekBar = (SeekBar) contentView.findViewById(R.id.bgm_audio_seekbar);
        loopSwitch = (DuSwitchButton) contentView.findViewById(R.id.bgm_loop_switch);
        loopSwitch.setChecked(loop);
        rangePickView = (BGMRangePickView) contentView.findViewById(R.id.bgm_range_panel);
        initAudioPlayer();
        initMusicPlayer();
        musicSeekBar.setMax(200);
        // The stored volume is stored as progress. For example, 0.8 becomes 80, and the int cast
        // truncates, so 0.555 becomes 55.
        musicSeekBar.setProgress((int) (musicVolume * 100));
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This slider drives audioPlayer, which plays the clip file, and the picker's
                // waveform volume. Both receive half the slider value.
                audioPlayer.setVolume(scaleVolume(progress / 100f));
                rangePickView.setAudioVolume(scaleVolume(progress / 100f));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReport.reportMusicMove();
            }
        });
        audioSeekBar.setMax(200);
        audioSeekBar.setProgress((int) (audioVolume * 100));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This slider drives the TrackPlayer, which plays musicPath. Its row is shown only
                // when useMusicPlayer is true.
                musicPlayer.setVolume(scaleVolume(progress / 100f));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReport.reportVolumeMove("music");
            }
        });
        loopSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton v, boolean isChecked) {
                // Only audioPlayer loops directly. The TrackPlayer picks up loop mode through its
                // range at the next preview start.
                loop = isChecked;
                audioPlayer.setLoop(isChecked);
            }
        });
        rangePickView.setDataSource(dataSource);
        // Uses the same halved volume as audioPlayer, so the picker matches what is heard.
        rangePickView.setAudioVolume(scaleVolume(musicVolume));
        if(range != null) {
            rangePickView.setRange(range);
        }
    }

    // Slider values go up to 2.0; the players get half of that.
    private float scaleVolume(float volume) {
        return volume / 2;
    }

    private void initAudioPlayer() {
        audioPlayer = new AudioPlayer();
        audioPlayer.setVolume(scaleVolume(musicVolume));
        audioPlayer.setLoop(loop);
        // When the clip preview ends, both players pause and the controls reset, even if the
        // TrackPlayer still had material left.
        audioPlayer.setOnPlaybackEndListener(new AudioPlayer.OnPlaybackEndListener() {
            @Override
            public void onPlaybackEnd(AudioPlayer player) {
                resetPlayback();
            }
        });
    }

    /**
     * Shared by playback end and TrackPlayer preparation. Pausing happens on the calling thread,
     * while the button label and picker are updated in a task posted to the UI thread, since the
     * callbacks may arrive off it.
     */
    private void resetPlayback() {
        if(audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if(musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
                rangePickView.setEnabled(true);
            }
        });
    }

    private void initMusicPlayer() {
        if(!useMusicPlayer) {
            return;
        }
        musicPlayer = new TrackPlayer();
        // On preparation, resetPlayback leaves both players paused and the controls in their idle
        // state before the dialog opens.
        musicPlayer.setOnPreparedListener(new TrackPlayer.OnTrackPreparedListener() {
            @Override
            public void onPrepared(TrackPlayer player) {
                resetPlayback();
            }
        });
        // A TrackPlayer error cancels the whole edit. The listener is told and the dialog closes
        // on the UI thread.
        musicPlayer.setOnErrorListener(new TrackPlayer.OnTrackErrorListener() {
            @Override
            public void onError(TrackPlayer player, Exception e) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onCancelled();
                        }
                        dismiss();
                    }
                });
            }
        });
    }

    private void readRange() {
        range = rangePickView.getRange();
    }

    private void setAudioItemVisible(boolean visible) {
        if(visible) {
            audioItemView.setVisibility(View.VISIBLE);
        } else {
            audioItemView.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses any preview and restores the idle controls while keeping the dialog open. Either
     * player may be null here.
     */
    public void reset() {
        if(musicPlayer != null) {
            musicPlayer.pause();
        }
        if(audioPlayer != null) {
            audioPlayer.pause();
        }
        setNegativeButtonText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
        rangePickView.setEnabled(true);
    }

    @Override
    public void show() {
        // Preparation runs on a separate thread named "BGM Thread". super.show() is posted back to
        // the UI thread only if every player prepared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                audioPlayer.setDataSource(dataSource);
                if(range != null) {
                    audioPlayer.setRange(range);
                }
                audioPlayer.setVolume(scaleVolume(musicVolume));
                boolean success = audioPlayer.prepare();
                if(musicPlayer != null) {
                    musicPlayer.setDataSource(musicPath);
                    musicPlayer.setVolume(scaleVolume(audioVolume));
                    // The TrackPlayer is prepared even if audioPlayer failed, because prepare() is
                    // evaluated before the && with success. Either failure cancels the edit.
                    success = musicPlayer.prepare() && success;
                }
                // On failure, the listener receives onCancelled and the dialog is never shown.
                if(!success) {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onCancelled();
                            }
                        }
                    });
                } else {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The audio row's visibility is decided just before showing, from
                            // whether a TrackPlayer exists.
                            setAudioItemVisible(useMusicPlayer);
                            BgmDialog.super.show();
                        }
                    });
                }
            }
        }, "BGM Thread").start();
    }
}
