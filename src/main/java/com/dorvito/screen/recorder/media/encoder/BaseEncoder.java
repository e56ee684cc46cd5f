/*
 * Abstract base for video encoders that take their frames through a codec input Surface instead of
 * buffers. The constructor stores a size rounded up to multiples of 16 and a frame rate that
 * defaults to 20. prepareSurface builds a config from these stored values plus a separately passed
 * size, obtains a codec and format from EncoderFactory, then overwrites width, height, frame rate
 * and bit rate with the values the chosen format reports. The getters therefore return the
 * encoder's actual settings only after prepareSurface has succeeded.
 */
package com.dorvito.screen.recorder.media.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.dorvito.screen.recorder.media.util.EncoderFactory;
import com.dorvito.screen.recorder.media.util.EncoderResult;
import com.dorvito.screen.recorder.media.util.FormatUtil;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public abstract class BaseEncoder extends MediaEncoder {


    private static int[] colorFormats = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
    protected int width;
    protected int height;
    protected int frameRate = -1;
    protected int bitRate = -1;

    public BaseEncoder(int w, int h, int bitRate, int framRate) {
        // Adding 15 and clearing the low four bits rounds up to the next multiple of 16, e.g. 1080
        // + 15 = 1095, masked to 1088; 720 stays 720.
        this.width = (w + 15) & ~15;
        this.height = (h + 15) & ~15;
        log("resize from [" + w + ", " + h + "] to [" + this.width + ", " + this.height + "]");
        this.bitRate = bitRate;
        // A zero or negative frame rate falls back to 20 fps.
        this.frameRate = framRate > 0 ? framRate : 20;
    }

    /**
     * Replaces the constructor's values with those of the format the factory produced, so later
     * getters and configs use what the codec was actually set up with.
     */
    protected void applyFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    protected Surface prepareSurface(String type, int w, int h) {
        // Clears the flags so a repeated prepare starts from a fresh state.
        this.endOfStream = false;
        this.prepared = false;
        Map<String, Object> config = buildConfig(type, w, h, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        EncoderResult out =
                EncoderFactory.instance.createEncoder(config, true);
        // A null result means no encoder could be created; callers treat a null Surface as a
        // failed prepare.
        if(out == null) {
            return null;
        }
        encoder = out.codec;
        format = out.format;
        applyFormat(out.format);
        log("format: " + out.format);
        // Under MediaCodec rules the input surface must be requested after configuration and
        // before start(), which is why the codec is not started here. Any failure yields null, the
        // same as a missing encoder.
        try {
            return encoder.createInputSurface();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stored width, height, frame rate and bit rate go into the config, with w and h passed in
     * alongside them as separate arguments.
     */
    private Map<String, Object> buildConfig(String type, int w, int h, int colorFormat) {
        return FormatUtil.createVideoFormat(type, width, height, frameRate,
                bitRate, 3, colorFormat, w, h);
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * Input arrives through the Surface, not through codec input buffers.
     */
    @Override
    public boolean isBufferMode() {
        return false;
    }
}
