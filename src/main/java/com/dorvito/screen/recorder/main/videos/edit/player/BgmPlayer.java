/*
 * Plays a project's background-music clips in step with the video timeline. Callers pass timeline
 * positions through playAt and seekTo, and selectClip finds the clip that covers that time. When
 * the clip changes, selectClip tears down the AudioPlayer and builds a new one set up for that
 * clip's source range, volume and looping. The state field follows the player's lifecycle and
 * gates start and pause, and the project must be set so seekTo can map timeline times to source
 * times.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import com.dorvito.screen.recorder.main.player.audio.AudioPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.MusicClip;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class BgmPlayer {
    private EditProject project;
    private List<MusicClip> clips;
    private MusicClip currentClip;
    private AudioPlayer player;
    private PlaybackState state = PlaybackState.STOPED;
    private AudioPlayer.OnErrorListener errorListener;

    public void setProject(EditProject project) {
        this.project = project;
    }

    public void setClips(List<MusicClip> clips) {
        this.clips = clips;
        this.currentClip = null;
    }

    /**
     * Keeps the current player when the clip at position spans the same range. Otherwise it stops
     * and prepares a fresh player for the new clip. An empty or null clip list just stops.
     */
    private void selectClip(int position) {
        if (clips == null || clips.size() == 0) {
            stop();
            return;
        }
        MusicClip clip = findClip(clips, position);
        if (ClipUtils.isSameRange(currentClip, clip)) {
            return;
        }
        stop();
        if (clip == null || clip.path == null) {
            return;
        }
        currentClip = clip;
        // stop() has just set player to null, so a new player is built on every clip change.
        if (player == null) {
            prepare(currentClip.path);
            // This must run before player.prepare(), because applyClip only acts while state is
            // IDLE, which prepare(path) has just set.
            applyClip(currentClip);
            if (!player.prepare()) {
                stop();
                return;
            }
            state = PlaybackState.PREPARED;
        }
    }

    public void playAt(int position) {
        selectClip(position);
        start();
    }

    /**
     * Prefers the current clip while it still covers time, so a time on a boundary shared by two
     * clips does not switch clips. Otherwise it takes the first matching clip in list order.
     */
    private MusicClip findClip(List<MusicClip> clips, int time) {
        return (ClipUtils.containsTime(currentClip, time)) ? currentClip : ClipUtils.findClipAt(clips, time);
    }

    private void applyClip(MusicClip clip) {
        if (player == null || state != PlaybackState.IDLE) {
            return;
        }
        player.setPlayRange((int) clip.sourceStart, (int) clip.sourceEnd);
        // Clip volume is halved, so a clip volume of 1.0 is passed as 0.5.
        player.setVolume(clip.volume / 2.0F);
        player.setLooping(clip.loop);
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    private void prepare(String audioPath) {
        player = new AudioPlayer();
        player.setDataSource(audioPath);
        player.setOnErrorListener(new AudioPlayer.OnErrorListener() {
            @Override
            public void onError(AudioPlayer player, Exception e) {
                if (errorListener != null) {
                    errorListener.onError(player, e);
                }
            }
        });
        state = PlaybackState.IDLE;
    }

    public void setErrorListener(AudioPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    private void start() {
        // Only a freshly prepared or paused player starts. Calls made while already PLAYING, such
        // as repeated playAt, are logged and ignored.
        if (player == null || (state != PlaybackState.PREPARED && state != PlaybackState.PAUSED)) {
            Logger.debug("VideoEditBGMPlayer", "BGMPlayer state is not PREPARED!");
            return;
        }
        player.start();
        state = PlaybackState.PLAYING;
    }

    public void pause() {
        if (player == null || state != PlaybackState.PLAYING) {
            Logger.debug("VideoEditBGMPlayer", "Failed to pause,BGMPlayer state is not PLAYING!");
            return;
        }
        player.pause();
        state = PlaybackState.PAUSED;
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
        // Every path ends in STOPED with player and clip cleared, even when there was no player,
        // so the next selectClip rebuilds from scratch.
        state = PlaybackState.STOPED;
        player = null;
        currentClip = null;
    }

    public void seekTo(int position) {
        if (!ClipUtils.containsTime(currentClip, position)) {
            selectClip(position);
        }
        if (currentClip == null || player == null) {
            stop();
            return;
        }
        // The offset into the audio source is the mapped position minus the mapped clip start:
        // mapped values of 7000 and 3000 give a seek to 4000.
        int srcPosition = (int) toSourceTime((long) position);
        int startTime = (int) toSourceTime(currentClip.startTime);
        position = srcPosition - startTime;
        // player.pause() here does not change state, so isPlaying still reports the state from
        // before the seek and playback resumes only if it was playing.
        player.pause();
        player.seekTo(position);
        //need resume after seek.
        if (isPlaying()) {
            player.start();
        }
    }

    private long toSourceTime(long time) {
        long ret = TimeMapper.toSourceTime(project, time);
        // Negative mapped times are clamped to 0.
        return ret < 0 ? 0 : ret;
    }

    private enum PlaybackState {
        IDLE,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPED,
        ERROR,
    }
}
