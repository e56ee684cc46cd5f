/*
 * Bundles the three settings a live encoder is built from: output size, a min/initial/max bitrate
 * triple and a frame rate. Seven 16:9 presets from 240p to 2160p are built by factory methods.
 * They are also stored in a static map keyed by their label, which is filled once when the class
 * loads. All fields are public and mutable, so callers read and may change them directly.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import java.util.HashMap;
import java.util.Map;

public class EncoderConfig {
    /**
     * Keys match each preset's Resolution label; for example, "720p" maps to a 1280x720 config.
     * The map and its entries are shared, so changing a field on an entry changes it for every
     * later lookup. The presetXxx methods instead return a new instance on each call.
     */
    public static final Map<String, EncoderConfig> PRESETS;

    static {
        PRESETS = new HashMap<>();
        PRESETS.put("240p", preset240p());
        PRESETS.put("360p", preset360p());
        PRESETS.put("480p", preset480p());
        PRESETS.put("720p", preset720p());
        PRESETS.put("1080p", preset1080p());
        PRESETS.put("1440p", preset1440p());
        PRESETS.put("2160p", preset2160p());
    }

    public Resolution resolution;
    public Bitrates bitrates;
    public FrameRate frameRate;

    /**
     * Stores the three parts by reference, without checks.
     */
    public EncoderConfig(Resolution resolution, Bitrates bitrates, FrameRate frameRate) {
        this.resolution = resolution;
        this.bitrates = bitrates;
        this.frameRate = frameRate;
    }

    public static final EncoderConfig preset240p() {
        // Bitrate values are written as thousands times 1000, so this preset spans 300000 to
        // 700000 with 500000 as the starting rate. Every preset uses 30 frames per second.
        return new EncoderConfig(new Resolution("240p", 426, 240),
                new Bitrates(300 * 1000, 500 * 1000, 700 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset360p() {
        return new EncoderConfig(new Resolution("360p", 640, 360),
                new Bitrates(400 * 1000, 700 * 1000, 1000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset480p() {
        return new EncoderConfig(new Resolution("480p", 854, 480),
                new Bitrates(500 * 1000, 1500 * 1000, 2000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset720p() {
        return new EncoderConfig(new Resolution("720p", 1280, 720),
                new Bitrates(1500 * 1000, 3000 * 1000, 4000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset1080p() {
        return new EncoderConfig(new Resolution("1080p", 1920, 1080),
                new Bitrates(3000 * 1000, 4000 * 1000, 6000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset1440p() {
        return new EncoderConfig(new Resolution("1440p", 2560, 1440),
                new Bitrates(6000 * 1000, 10000 * 1000, 13000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    public static final EncoderConfig preset2160p() {
        return new EncoderConfig(new Resolution("2160p", 3840, 2160),
                new Bitrates(13000 * 1000, 25000 * 1000, 34000 * 1000),
                new FrameRate("30fps", 30)
        );
    }

    @Override
    public String toString() {
        return "LiveEncoderConfig{" + "resolution=" + resolution + ", bitrates=" + bitrates + ", framerates=" + frameRate + '}';
    }

    /**
     * Pixel size of the encoded frame, plus the label used as its key in PRESETS.
     */
    public static final class Resolution {
        public String label;
        public int width;
        public int height;

        public Resolution(String label, int width, int height) {
            this.label = label;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Resolution{" + "resolution='" + label + '\'' + ", width=" + width + ", height=" + height + '}';
        }
    }

    /**
     * The constructor takes the bitrate bounds in min, initial, max order, and each preset keeps
     * min <= initial <= max. LiveEncoder feeds only initial to the video encoder.
     */
    public static final class Bitrates {
        public int min;
        public int initial;
        public int max;

        public Bitrates(int minBitrate, int bitrate, int maxBitrate) {
            this.min = minBitrate;
            this.initial = bitrate;
            this.max = maxBitrate;
        }

        @Override
        public String toString() {
            return "min bitrate=" + min + ",bitrate=" + initial + ",max bitrate=" + max;
        }
    }

    public static final class FrameRate {
        public int frameRate;
        /**
         * Text form of the rate, "30fps" in all presets, kept next to the numeric value. The
         * constructor takes the text first and the number second.
         */
        public String cdnFrameRate;

        public FrameRate(String cdnFrameRate, int frameRate) {
            this.frameRate = frameRate;
            this.cdnFrameRate = cdnFrameRate;
        }

        @Override
        public String toString() {
            return "FrameRate{" + "frameRat=" + frameRate + ", cdnFrameFrate='" + cdnFrameRate + '\'' + '}';
        }
    }
}
