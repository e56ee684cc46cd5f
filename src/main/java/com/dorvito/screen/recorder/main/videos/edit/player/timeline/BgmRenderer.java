/*
 * Keeps a BgmPlayer in step with the video player and sets the video's volume from the project's
 * music track. The constructor hooks into the video player's position, completion and state
 * callbacks and the audio player's error callback. The state listener records the latest playback
 * state and pauses or seeks the music, and the position listener restarts the music only while the
 * video is playing and that state is 4. applyBgm runs on each bind and chooses the music clips and
 * the video volume.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.player.audio.AudioPlayer;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.MusicTrack;
import com.dorvito.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class BgmRenderer extends BaseRenderer {
    /**
     * The latest playbackState seen by the state listener; it starts at 1.
     */
    private int lastState = 1;
    private BgmPlayer bgmPlayer;

    public BgmRenderer(VideoRenderPlayer player) {
        super(player);
        bgmPlayer = new BgmPlayer();
        bgmPlayer.setErrorListener(new AudioPlayer.OnErrorListener() {

            @Override
            public void onError(AudioPlayer player, Exception e) {
                // Posted to the UI thread because it shows a toast and touches the video player.
                // It stops the music and resets video playback.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.durec_play_audio_error);
                        bgmPlayer.stop();
                        BgmRenderer.this.player.resetPlayback();
                    }
                });
            }
        });

        player.addPositionListener(new VideoRenderPlayer.PositionListener() {
            @Override
            public void onPositionChanged(int position, int totalDuration) {
                if (!BgmRenderer.this.enabled) {
                    return;
                }
                // Runs on every position update, but BgmPlayer.start ignores calls while already
                // playing, so repeated calls only switch clips at clip boundaries.
                if (BgmRenderer.this.player.isVideoPlaying() && lastState == 4) {
                    bgmPlayer.playAt(position);
                }
            }
        });

        player.addCompletionListener(new ExoVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoVideoPlayer player) {
                if (!BgmRenderer.this.enabled) {
                    return;
                }
                bgmPlayer.stop();
            }
        });

        player.addStateListener(new ExoVideoPlayer.PlayerStateListener() {
            boolean seekPending = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int bufferedPercentage) {
                if (!BgmRenderer.this.enabled) {
                    return;
                }
                lastState = playbackState;
                if (!playWhenReady) {
                    bgmPlayer.pause();
                }
                // State 3 pauses the music and marks a pending seek. The next state 4 seeks the
                // music to the video's current position, and after that position updates can
                // resume it.
                if (playbackState == 3) {
                    seekPending = true;
                    bgmPlayer.pause();
                }
                if (seekPending && playbackState == 4) {
                    seekPending = false;
                    bgmPlayer.seekTo(BgmRenderer.this.player.getCurrentPosition());
                }
            }
        });
    }

    @Override
    protected void onBind(EditProject clip) {
        applyBgm();
    }

    @Override
    protected void onRelease() {
        bgmPlayer.stop();
    }

    private void applyBgm() {
        if (!enabled) {
            return;
        }
        // With no track, the music stops and the video plays at full volume. With a track but no
        // clips, the music stops and the video uses the track volume. With clips, the project is
        // handed over for time mapping and the video gets half the track volume, so 0.8 gives 0.4.
        MusicTrack bgm = this.clip != null ? this.clip.musicTrack : null;
        if (bgm == null) {
            bgmPlayer.stop();
            player.setVolume(1.0f);
            bgmPlayer.setClips(null);
            return;
        }
        if (bgm.clips == null) {
            bgmPlayer.stop();
            player.setVolume(bgm.volume);
        } else {
            bgmPlayer.setProject(this.clip);
            player.setVolume(bgm.volume / 2.0F);
        }
        // setClips also clears the current clip, so the next playAt or seekTo rebuilds the audio
        // player.
        bgmPlayer.setClips(bgm.clips);
    }
}
