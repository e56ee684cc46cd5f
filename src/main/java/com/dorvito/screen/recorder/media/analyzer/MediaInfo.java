/*
 * A plain holder filled by MediaAnalyzer, one instance per track. mime, both durations and the
 * sample table apply to the track, while only videoInfo or audio is filled, matching the track
 * kind.
 */
package com.dorvito.screen.recorder.media.analyzer;

/**
 * What MediaAnalyzer reads from an MP4's moov about one track (times in microseconds).
 */
public class MediaInfo {
    /** The file's duration. */
    public long duration;
    /** The duration of the video track. */
    public long videoDurationUs;
    public String mime;
    /**
     * Both nested holders always exist; the one not matching the track kind keeps zeros.
     */
    public final VideoInfo videoInfo = new VideoInfo();
    public final AudioInfo audio = new AudioInfo();
    /**
     * Starts empty; MediaAnalyzer replaces it with the built table, whose arrays all have count
     * entries.
     */
    public SampleTable samples = new SampleTable();

    public static class VideoInfo {
        public int width;
        public int height;
        /** Average bits per second of the track. */
        public int bitrate;
    }

    public static class AudioInfo {
        public int sampleRate;
        public int channelCount;
    }

    /**
     * The track's samples in decoding order: file offset, size, presentation time, and 1 in
     * syncFlags for sync samples; syncFrames and frameSamples list the presentation times of the
     * sync samples and of all samples, ascending.
     */
    public static class SampleTable {
        public int count;
        public long[] offsets = new long[0];
        public int[] sizes = new int[0];
        public long[] timestamps = new long[0];
        public int[] syncFlags = new int[0];
        public long[] syncFrames = new long[0];
        public long[] frameSamples = new long[0];
    }
}
