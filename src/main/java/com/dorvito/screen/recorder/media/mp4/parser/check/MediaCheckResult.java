/*
 * Holds the outcome of one check: the source path and repaired-copy path fixed at construction,
 * plus audio and video sample lists that start empty and are filled in place by MediaChecker.
 * Validity depends only on the video list, so a result with audio samples but no video samples
 * still counts as invalid.
 */
package com.dorvito.screen.recorder.media.mp4.parser.check;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample tables MediaChecker found in a video's own moov, with the paths a repair from them
 * reads and writes.
 */
public class MediaCheckResult {
    private final String sourcePath;
    private final String destPath;
    /**
     * The getters return these lists themselves rather than copies, which is how the checker adds
     * to them after construction.
     */
    private final List<Sample> audioEntries = new ArrayList<>();
    private final List<Sample> videoEntries = new ArrayList<>();

    public MediaCheckResult(String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    /** One sample: file offset, size, time in microseconds and whether it is a sync sample. */
    public static class Sample {
        public final long offset;
        public final int size;
        public final long timestamp;
        public final boolean isSync;

        public Sample(long offset, int size, long timestamp, boolean isSync) {
            this.offset = offset;
            this.size = size;
            this.timestamp = timestamp;
            this.isSync = isSync;
        }
    }

    /** True when a video sample table was found. */
    public boolean isValid() {
        return !videoEntries.isEmpty();
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestPath() {
        return destPath;
    }

    public List<Sample> getAudioEntries() {
        return audioEntries;
    }

    public List<Sample> getVideoEntries() {
        return videoEntries;
    }
}
