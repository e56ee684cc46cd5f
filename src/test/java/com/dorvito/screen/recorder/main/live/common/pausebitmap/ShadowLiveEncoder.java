/*
 * Everything that startEncoding replays happens synchronously on the caller's thread. Formats come
 * before data, and video comes before audio, so the publisher has each track's configuration
 * before its first buffer.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * The live encoder captures the screen through MediaProjection into MediaCodec, neither of which
 * exists under Robolectric: here it prepares at once and, started, hands its listener what the
 * H.264 and AAC encoders emit first: both formats (SPS/PPS, AudioSpecificConfig), a key frame at
 * 40 ms and an audio frame at 60 ms.
 * Use with {@code @Config(shadows = ShadowLiveEncoder.class, instrumentedPackages = ENCODER)}.
 */
@Implements(LiveEncoder.class)
public class ShadowLiveEncoder {
    /**
     * This must name LiveEncoder exactly. Listed in instrumentedPackages, it makes Robolectric
     * instrument the class so that this shadow applies.
     */
    public static final String ENCODER = "com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveEncoder";

    @RealObject
    private LiveEncoder real;

    @Implementation
    protected boolean prepare(Context context) {
        return true;
    }

    @Implementation
    protected void startEncoding() {
        // The listener is read from LiveEncoder's private field named listener; renaming that
        // field breaks this lookup.
        LiveEncoder.Listener listener = ReflectionHelpers.getField(real, "listener");
        // This 640 by 360 size is what the publisher test finds as width 640 in the stream
        // metadata.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38}));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        listener.onTrackAdded(null, false, video);
        // The boolean marks the track: false for video and true for audio, matching the formats
        // passed.
        listener.onTrackAdded(null, true, audio);
        // The size 7 matches the seven bytes given, and 40,000 µs is 40 ms; the buffer is flagged
        // as a key frame.
        listener.onData(false, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, 0x11}),
                info(7, 40_000, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        // Three bytes at 60,000 µs, or 60 ms, with no flags set.
        listener.onData(true, ByteBuffer.wrap(new byte[]{0x21, 0x10, 0x05}), info(3, 60_000, 0));
    }

    private static MediaCodec.BufferInfo info(int size, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 means each buffer's data starts at its beginning.
        info.set(0, size, timeUs, flags);
        return info;
    }
}
