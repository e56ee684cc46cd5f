/*
 * Sets up video decoding for a DecodeEngine by selecting the first video track in an extractor,
 * then finding and starting a platform decoder for that track's MIME type. The surface given
 * through setSurface decides two things: the color format written into the track format, and the
 * surface the codec is configured with. It must therefore be set before the engine asks for a
 * decoder. Without a surface, the color format comes from MediaTrackUtil, and no decoder is made
 * if none is found.
 */
package com.dorvito.screen.recorder.media.decoder.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.util.CodecWrapper;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;

public class VideoDecoder extends DecodeEngine {
    /**
     * Null until setSurface is called. It is read when a decoder is created, so a later change
     * only affects decoders created afterwards.
     */
    private Surface surface;

    /** {@inheritDoc} */
    @Override
    protected MediaFormat selectVideoTrack(final MediaExtractor extractor) {
        try {
            final int file_track_count = extractor.getTrackCount();
            MediaFormat format = null;
            MediaFormat file_fmt;
            String mime;
            // Only the first track whose MIME starts with video/ is selected on the extractor, and
            // later video tracks are ignored. If none matches, or any call throws, null is
            // returned.
            for (int i = 0; i < file_track_count; i++) {
                file_fmt = extractor.getTrackFormat(i);
                mime = file_fmt.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    log("prepare format:" + file_fmt);
                    format = file_fmt;
                    extractor.selectTrack(i);
                    break;
                }
            }
            return format;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected CodecWrapper createDecoder(final MediaFormat format) {
        final String mime = format.getString(MediaFormat.KEY_MIME);
        if (surface == null) {
            // select color format
            final int colorFormat = MediaTrackUtil.findColorFormat(mime);
            log("decoder select colorFormat: " + Integer.toHexString(colorFormat));
            // A negative result means there is no usable color format, so null is returned without
            // trying any codec.
            if (colorFormat < 0) {
                return null;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        } else {
            // when setting output surface, color format should be set as follow
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        }
        return createDecoderFor(mime, format);
    }

    /**
     * select and create MediaCodec instance which can deal with the specific MIME media format.
     * @param mime MIME media format
     * @param format media format
     * @return MediaCodec instance or null, return null when failed to create proper MediaCodec
     */
    private CodecWrapper createDecoderFor(final String mime, MediaFormat format) {
        MediaCodecInfo codec_info;
        CodecWrapper codec = null;
        int formatCount = 0;
        // Walks the platform codec list in order and returns the first decoder that configures and
        // starts. Example: two decoders both list video/avc and the first throws in configure. The
        // first is released and the second is tried, and the second ends the search whether it
        // succeeds or fails, since two matches have then been seen.
        final int num = MediaCodecList.getCodecCount();
        for (int i = 0; i < num; i++) {
            codec_info = MediaCodecList.getCodecInfoAt(i);
            // skip encoder
            if (codec_info.isEncoder()) continue;
            // find proper MIME type
            for (final String type : codec_info.getSupportedTypes()) {
                // A codec's types are scanned only up to its first non-video entry, so a video
                // type listed after that entry is never matched.
                if (!type.startsWith("video/")) {
                    break;
                } else if (type.equalsIgnoreCase(mime)) {
                    formatCount++;
                    log("codec:" + codec_info.getName() + ",MIME=" + type);
                    try {
                        // A codec that throws while being created, configured or started is
                        // released, and the search goes on.
                        codec = CodecWrapper.createByName(codec_info.getName());
                        codec.configure(format, surface, null, 0);
                        codec.start();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (codec != null) {
                            codec.release();
                            codec = null;
                        }
                    }
                    break;
                }
            }
            // give up after two matching codecs
            if (formatCount >= 2) break;
            if (codec != null) break;
        }
        return codec;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected boolean shouldUseSurface() {
        // Always false here, whatever surface was set; the surface only reaches the codec through
        // configure.
        return false;
    }
}
