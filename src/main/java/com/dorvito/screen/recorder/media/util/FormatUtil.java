/*
 * Builds an encoder config as a plain map of MediaFormat keys and converts it to a MediaFormat.
 * Keeping the map lets EncoderFactory copy it and drop profile and level for a retry before
 * conversion.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the key/value config an encoder is created from (see EncoderFactory).
 */
public class FormatUtil {

    /**
     * A profile or level of 0 or below is left out, so the codec picks its own.
     */
    public static Map<String, Object> createVideoFormat(String mime, int width, int height, int frameRate,
                                                        int bitRate, int iFrameInterval, int colorFormat,
                                                        int profile, int level) {
        Map<String, Object> config = new HashMap<>();
        config.put(MediaFormat.KEY_MIME, mime);
        config.put(MediaFormat.KEY_WIDTH, width);
        config.put(MediaFormat.KEY_HEIGHT, height);
        config.put(MediaFormat.KEY_FRAME_RATE, frameRate);
        config.put(MediaFormat.KEY_BIT_RATE, bitRate);
        config.put(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        config.put(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // A level is stored only alongside a profile, so a level passed without a profile is
        // dropped.
        if (profile > 0) {
            config.put(MediaFormat.KEY_PROFILE, profile);
            if (level > 0) {
                config.put(MediaFormat.KEY_LEVEL, level);
            }
        }
        return config;
    }

    public static MediaFormat toMediaFormat(Map<String, Object> config) {
        MediaFormat format = new MediaFormat();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            Object v = e.getValue();
            // Integer, Long and Float values keep their types; any other non-null value, a Double
            // included, is stored as its toString() text, and null values leave the key unset.
            if (v instanceof Integer) {
                format.setInteger(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                format.setLong(e.getKey(), (Long) v);
            } else if (v instanceof Float) {
                format.setFloat(e.getKey(), (Float) v);
            } else if (v != null) {
                format.setString(e.getKey(), v.toString());
            }
        }
        return format;
    }
}
