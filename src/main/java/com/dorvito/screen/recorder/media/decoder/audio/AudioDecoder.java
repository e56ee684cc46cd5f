/*
 * Specializes DecodeEngine for audio: it picks the first track whose MIME type starts with audio/
 * and builds a codec for it by name. No output surface is given, so decoded data is read from the
 * codec's buffers. Any failure yields null, which makes prepare() return false.
 */
package com.dorvito.screen.recorder.media.decoder.audio;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.util.CodecWrapper;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;

import android.media.MediaCodecInfo;

/**
 * Decodes the first audio track of a file to 16-bit PCM buffers.
 */
public class AudioDecoder extends DecodeEngine {

    @Override
    protected MediaFormat selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                // Selecting the track on the extractor is what makes later reads return its
                // samples.
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    @Override
    protected CodecWrapper createDecoder(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfo info = MediaTrackUtil.selectCodecInfo(mime, false);
        if (info == null) {
            return null;
        }
        CodecWrapper codec = null;
        try {
            codec = CodecWrapper.createByName(info.getName());
            codec.configure(format, null, null, 0);
            codec.start();
            return codec;
        } catch (Exception e) {
            log("createDecoder " + mime + ": " + e);
            // Frees a codec that was created but failed to configure or start, so it does not stay
            // allocated.
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }
}
