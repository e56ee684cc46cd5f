/*
 * Collects media helpers built on one cached codec list: the first audio and video track formats
 * of a file, the first codec for a MIME type, a decoder color format, size and duration from
 * bitrate, a video size the encoder accepts, and the encoder's real output format found by
 * encoding one blank frame. Every lookup goes through getCodecInfos, which loads the list once;
 * init can start that load early on its own thread.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

/**
 * Track formats of media files, codec lookup, and formats that carry the codec-specific data the
 * device's own encoders produce.
 */
public class MediaTrackUtil {
    private static final String TAG = "MediaTrackUtil";
    /**
     * Written once under the class lock and read without it; volatile makes the fully built array
     * visible to other threads.
     */
    private static volatile MediaCodecInfo[] codecInfos;

    /**
     * Loads the codec list once on a background thread, since the first lookup is slow.
     */
    public static void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCodecInfos();
            }
        }, "codec-list").start();
    }

    private static MediaCodecInfo[] getCodecInfos() {
        // Double-checked: the unlocked test skips the lock once loaded, and the locked test stops
        // two first callers from both building the list.
        if (codecInfos == null) {
            synchronized (MediaTrackUtil.class) {
                if (codecInfos == null) {
                    codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                }
            }
        }
        return codecInfos;
    }

    /**
     * Index 0 holds the first audio track's format and index 1 the first video track's; either is
     * null when the file has no such track or cannot be read.
     */
    public static MediaFormat[] getTrackFormats(String path) {
        MediaFormat[] formats = new MediaFormat[2];
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track of each kind is kept.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("audio/") && formats[0] == null) {
                    formats[0] = format;
                } else if (mime.startsWith("video/") && formats[1] == null) {
                    formats[1] = format;
                }
            }
        } catch (Exception e) {
            // Formats found before a failure stay in the result, and the other slot stays null.
            Logger.w(TAG, "getTrackFormats " + path, e);
        } finally {
            extractor.release();
        }
        return formats;
    }

    public static MediaCodecInfo selectCodecInfo(String mime, boolean encoder) {
        for (MediaCodecInfo info : getCodecInfos()) {
            // Codecs are taken in list order and the first whose types include mime, ignoring
            // case, is returned, so list order decides among several matches.
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The byte-buffer color format a decoder of mime should output, or -1 when it offers none of
     * the YUV 420 layouts.
     */
    public static int findColorFormat(String mime) {
        MediaCodecInfo info = selectCodecInfo(mime, false);
        if (info == null) {
            return -1;
        }
        // Flexible YUV 420 is preferred, then planar, then semi-planar; the first in this order
        // that the decoder lists is returned, whatever order the decoder lists them in.
        int[] preferred = {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
        try {
            int[] supported = info.getCapabilitiesForType(mime).colorFormats;
            for (int want : preferred) {
                for (int have : supported) {
                    if (want == have) {
                        return want;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "findColorFormat " + mime, e);
        }
        return -1;
    }

    /** Bytes for durationMs at bitrate bits per second. */
    public static long estimateFileSize(long durationMs, int bitrate) {
        // 60000 ms at 8000000 bps gives 60000 * 8000000 / 8 / 1000 = 60000000 bytes; the product
        // is computed in long.
        return durationMs * bitrate / 8L / 1000L;
    }

    /** Milliseconds that size bytes hold at bitrate bits per second. */
    public static long estimateDurationMs(long size, int bitrate) {
        // The inverse: 60000000 bytes at 8000000 bps give 60000 ms; a bitrate of 0 or below gives
        // 0 instead of dividing by zero.
        return bitrate <= 0 ? 0 : size * 8L * 1000L / bitrate;
    }

    /**
     * Rounds each side up to the encoder's alignment (16 without one) and, when the encoder cannot
     * take the size, scales it down to the largest it supports at the same aspect ratio.
     */
    public static Size alignVideoSize(String mime, int width, int height) {
        int wAlign = 16;
        int hAlign = 16;
        MediaCodecInfo.VideoCapabilities caps = null;
        MediaCodecInfo info = selectCodecInfo(mime, true);
        if (info != null) {
            try {
                caps = info.getCapabilitiesForType(mime).getVideoCapabilities();
                // Alignments below 2 are raised to 2; when the capabilities cannot be read,
                // alignment stays 16 and no size check is made.
                wAlign = Math.max(caps.getWidthAlignment(), 2);
                hAlign = Math.max(caps.getHeightAlignment(), 2);
            } catch (Exception e) {
                caps = null;
            }
        }
        int w = align(width, wAlign);
        int h = align(height, hAlign);
        // Scales to fit the maximum width and height, then rounds down to alignment: 3840x2160
        // against a 1920x1080 limit scales by 0.5, and 1080 rounds down to 1072.
        if (caps != null && !caps.isSizeSupported(w, h)) {
            int maxW = caps.getSupportedWidths().getUpper();
            int maxH = caps.getSupportedHeights().getUpper();
            float scale = Math.min(1f, Math.min(maxW * 1f / w, maxH * 1f / h));
            w = (int) (w * scale) / wAlign * wAlign;
            h = (int) (h * scale) / hAlign * hAlign;
        }
        return new Size(w, h);
    }

    private static int align(int value, int alignment) {
        // Rounds up to a multiple: align(1080, 16) = 1095 / 16 * 16 = 1088.
        return (value + alignment - 1) / alignment * alignment;
    }

    /**
     * The output format of this device's encoder for the given video settings, with its csd
     * buffers; a profile or level of 0 or below is left to the encoder. Null when no encoder runs.
     */
    public static MediaFormat createVideoFormat(String mime, int profile, int level, int width, int height, int frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Four bits per pixel with a floor of 500000: 1280x720 gives 3686400; a frame rate of 0 or
        // below becomes 30.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(width * height * 4, 500000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? frameRate : 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (profile > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (level > 0) {
                format.setInteger(MediaFormat.KEY_LEVEL, level);
            }
        }
        // One YUV 420 frame is width * height * 3 / 2 bytes, 1382400 for 1280x720.
        return encodeOneFrame(format, width * height * 3 / 2);
    }

    /**
     * Same for audio: the encoder's output format with its csd-0 at the given settings.
     */
    public static MediaFormat createAudioFormat(String mime, int sampleRate, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Input is 1024 samples per channel of 16-bit PCM: 2048 bytes for mono, 4096 for stereo.
        return encodeOneFrame(format, 1024 * 2 * channelCount);
    }

    /**
     * Encodes one blank input and returns the format the encoder reports for its output.
     */
    private static MediaFormat encodeOneFrame(MediaFormat format, int inputSize) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // At most 200 rounds, each dequeue waiting up to 10000 microseconds, so an encoder
            // that never answers gives null after a few seconds.
            for (int tries = 0; tries < 200; tries++) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(in);
                        // The zero-filled input is capped at the buffer's capacity, and the one
                        // buffer queued also carries END_OF_STREAM, so no further input is needed.
                        int size = Math.min(inputSize, buf.capacity());
                        buf.clear();
                        buf.put(new byte[size]);
                        codec.queueInputBuffer(in, 0, size, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // Returns as soon as the format changes; failing that, the output format is read
                // once the end-of-stream buffer comes out.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    return codec.getOutputFormat();
                } else if (out >= 0) {
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return codec.getOutputFormat();
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "encoder for " + format + " failed", e);
        } finally {
            if (codec != null) {
                try {
                    // stop throws when start never ran, so it is wrapped; release always follows.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
        return null;
    }
}
