/*
 * Turns a FormatUtil config map into a configured encoder that has not been started yet, wrapped
 * in an EncoderResult. createEncoder calls tryCreate once. If that fails and fallback is allowed,
 * it calls tryCreate again without profile and level. tryCreate releases any codec it created when
 * configure throws.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and configures encoders from a FormatUtil config. When the codec refuses the requested
 * profile and level, it is tried once more without them.
 */
public class EncoderFactory {
    public static final EncoderFactory instance = new EncoderFactory();

    private EncoderFactory() {
    }

    /**
     * Returns null when no encoder of the config's MIME type accepts it.
     */
    public EncoderResult createEncoder(Map<String, Object> config, boolean allowFallback) {
        EncoderResult result = tryCreate(config);
        // The retry needs a profile key; a config that only has a level is not retried.
        if (result == null && allowFallback && config.containsKey(MediaFormat.KEY_PROFILE)) {
            // The retry works on a copy, so the caller's map keeps its profile and level.
            Map<String, Object> plain = new HashMap<>(config);
            plain.remove(MediaFormat.KEY_PROFILE);
            plain.remove(MediaFormat.KEY_LEVEL);
            result = tryCreate(plain);
        }
        return result;
    }

    private EncoderResult tryCreate(Map<String, Object> config) {
        MediaFormat format = FormatUtil.toMediaFormat(config);
        CodecWrapper codec = null;
        try {
            codec = CodecWrapper.createByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return new EncoderResult(codec, format);
        } catch (Exception e) {
            Logger.w("EncoderFactory", "configure failed for " + format, e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }
}
