package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.c.a.a.d_2;
import com.dorvito.stubserver.RtmpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live session core from the encoder on: LivePublisher -> PacketSender (FLV) -> RtmpPublisher
 * -> the RTMP client -> the stand-in RTMP server. Robolectric has no MediaProjection or codec, so
 * the encoder fails to prepare (the boundary) and the test hands the publisher what the H.264 and
 * AAC encoders emit.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {

    @Test
    public void encoderOutputReachesTheServerAsFlvTags() throws Exception {
        RtmpServer server = RtmpServer.start();
        List<String> events = new CopyOnWriteArrayList<>();
        LivePublisher publisher = new LivePublisher();
        publisher.setConfig(EncoderConfig.preset360p());
        publisher.setListener((LivePublisher.PublishListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LivePublisher.PublishListener.class}, (p, m, a) -> events.add(m.getName())));
        publisher.start(d_2.a(server.url("live") + "/key1"));
        for (int i = 0; i < 100 && !events.contains("onError"); i++) {
            Thread.sleep(50);
        }
        assertTrue("the encoder is the boundary", events.contains("onError"));

        Field f = LivePublisher.class.getDeclaredField("encoderCallback");
        f.setAccessible(true);
        LiveEncoder.Listener encoder = (LiveEncoder.Listener) f.get(publisher);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38}));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        encoder.onTrackAdded(null, false, video);
        encoder.onTrackAdded(null, true, audio);
        encoder.onData(false, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, 0x11}),
                info(7, 40_000, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        encoder.onData(true, ByteBuffer.wrap(new byte[]{0x21, 0x10, 0x05}), info(3, 60_000, 0));

        assertEquals(4, server.awaitTags(4, 10_000));
        assertEquals("[live/key1]", server.published.toString());
        assertEquals(640.0, server.metadata.get("width"));
        assertTrue(events.contains("onStarted"));
        // AVC sequence header with the SPS and PPS, then the key frame as a 4-byte-length NAL unit
        RtmpServer.Tag header = server.tags.get(0);
        assertEquals(9, header.type);
        assertEquals(0x17, header.data[0]);
        assertEquals(0, header.data[1]);
        assertEquals(0x67, header.data[13]);
        RtmpServer.Tag frame = server.tags.get(1);
        assertEquals("[23, 1, 0, 0, 0, 0, 0, 0, 3, 101, -120, 17]", java.util.Arrays.toString(frame.data));
        // AAC: AudioSpecificConfig, then the raw frame, 20 ms after the key frame
        assertEquals("[-81, 0, 18, 8]", java.util.Arrays.toString(server.tags.get(2).data));
        assertEquals("[-81, 1, 33, 16, 5]", java.util.Arrays.toString(server.tags.get(3).data));
        assertEquals(20, server.tags.get(3).timestamp);

        publisher.stop();
        for (int i = 0; i < 100 && !server.commands.contains("deleteStream"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.commands.contains("deleteStream"));
        server.stop();
    }

    private static MediaCodec.BufferInfo info(int size, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, timeUs, flags);
        return info;
    }
}
