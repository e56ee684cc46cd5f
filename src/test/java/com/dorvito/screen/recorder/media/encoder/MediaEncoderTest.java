/*
 * Registers an encoder for audio/mp4a-latm in Robolectric's codec list, then runs AudioEncoder
 * through prepare, start, a PCM frame, an end-of-stream frame and stop. It checks that stop
 * returns well before its three-second deadline and that onStop was called. The order is required:
 * the codec has to be listed before prepare, which must succeed. The empty frame has to be written
 * before stop, so that the end of stream is already on its way out when stop starts waiting.
 */
package com.dorvito.screen.recorder.media.encoder;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.encoder.audio.AudioEncoder;
import com.dorvito.screen.recorder.media.util.FrameBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The encoders' common stop: Robolectric's codec hands its input straight back, end of stream
 * included. The plain Application keeps the app's start from reading the codec list first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaEncoderTest {

    /** PCM ended by an empty frame: stop() ends at once, not at the three-second deadline. */
    @Test
    public void stopAfterTheEndOfStreamCameOutReturnsAtOnce() {
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // Without this entry, Robolectric's codec list offers no encoder for the AAC format, so
        // prepare would have nothing to create.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        // The sample rate and channel count match the format registered above.
        AudioEncoder encoder = new AudioEncoder(44100, 1, false);
        AtomicBoolean stopped = new AtomicBoolean();
        encoder.setCallback(new MediaEncoder.MediaEncoderCallback() {
            @Override
            public void onStop(MediaEncoder e, boolean isAudio) {
                stopped.set(true);
            }
        });
        assertTrue(encoder.prepare());
        encoder.start();
        // A direct buffer of 2048 zero bytes is the one real PCM frame, stamped at 0.
        encoder.writeFrame(new FrameBuffer(ByteBuffer.allocateDirect(2048), 0L));
        // The null buffer is the empty frame that ends the stream. Robolectric's codec hands it
        // straight back, and that is what lets stop finish early.
        encoder.writeFrame(new FrameBuffer(null, 23220L));

        long begin = System.currentTimeMillis();
        encoder.stop();
        // 1500 ms is half the three-second deadline, so passing shows that stop did not wait the
        // deadline out.
        assertTrue(System.currentTimeMillis() - begin < 1500);
        // onStop has already run by the time stop returns. The AtomicBoolean carries the flag out
        // of the anonymous callback, because a captured local must be effectively final.
        assertTrue(stopped.get());
    }
}
