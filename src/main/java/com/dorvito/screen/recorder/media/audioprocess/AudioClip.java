/*
 * Describes one music clip to mix, as consumed by AudioInfo.
 */
package com.dorvito.screen.recorder.media.audioprocess;

import android.util.Pair;

/**
 * A piece of music mixed into a video: the source range of the file at path plays over the
 * timeline range of the output (times in microseconds), repeated when loop is set.
 */
public class AudioClip {
    public int id;
    public String path;
    /**
     * Multiplies the clip's samples before they are added to the mix; 1 leaves them unchanged.
     */
    public float volume = 1f;
    public boolean loop;
    /**
     * Either range may be null. AudioInfo skips a clip without timelineRange, and without
     * sourceRange it decodes from the file's start to its end.
     */
    public Pair<Long, Long> sourceRange;
    public Pair<Long, Long> timelineRange;

    @Override
    public String toString() {
        return "AudioClip<" + id + " " + path + " source:" + sourceRange + " timeline:" + timelineRange
                + " volume:" + volume + " loop:" + loop + ">";
    }
}
