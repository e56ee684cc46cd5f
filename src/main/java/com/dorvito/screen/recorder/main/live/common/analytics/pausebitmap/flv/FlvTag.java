/*
 * Immutable description of one tag (type, frame type, millisecond timestamp, sequence-header flag)
 * around a pooled byte chunk. payload and frame start as the same chunk; dropping a tag sets
 * payload to null while frame stays, so the chunk can still be handed back to PacketSender's
 * recycle methods.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.BufferPool;

/**
 * One FLV tag body (the bytes after the 11-byte FLV tag header) ready to go out as an RTMP audio
 * or video message. A dropped tag has its payload cleared; frame keeps the pooled buffer so it can
 * still be recycled.
 */
public class FlvTag {
    /**
     * Tag type numbers as they appear in an FLV tag header: 8 audio, 9 video.
     */
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    public static final int FRAME_KEY = 1;
    public static final int FRAME_INTER = 2;

    public final int type;
    /** FLV video frame type: 1 key frame, 2 inter frame; 0 for audio. */
    public final int frameType;
    /** Decoding time in milliseconds. */
    public final int timestamp;
    /**
     * Not final so the tag can be dropped by nulling it; isDropped tests exactly that.
     */
    public BufferPool.ByteChunk payload;
    /**
     * Keeps the chunk reachable for recycling after payload is cleared.
     */
    public final BufferPool.ByteChunk frame;
    /**
     * True only for the AVC or AAC configuration tags that PacketSender emits before frames.
     */
    private final boolean sequenceHeader;

    public FlvTag(int type, int frameType, int timestamp, boolean sequenceHeader, BufferPool.ByteChunk payload) {
        this.type = type;
        this.frameType = frameType;
        this.timestamp = timestamp;
        this.sequenceHeader = sequenceHeader;
        this.payload = payload;
        this.frame = payload;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isAudio() {
        return type == TYPE_AUDIO;
    }

    public boolean isKeyFrame() {
        // Requires the video type as well, since audio tags carry frame type 0.
        return isVideo() && frameType == FRAME_KEY;
    }

    public boolean isSequenceHeader() {
        return sequenceHeader;
    }

    public boolean isDropped() {
        return payload == null;
    }
}
