package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.c.a.a.d_2;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.media.capture.encoder.screen.ScreenGLEncoder;
import com.dorvito.stubserver.RtmpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live session core from the encoder on: LivePublisher -> PacketSender (FLV) -> RtmpPublisher
 * -> the RTMP client -> the stand-in RTMP server. Robolectric has no MediaProjection or codec, so
 * ShadowLiveEncoder hands the publisher what the H.264 and AAC encoders emit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveEncoder.class, instrumentedPackages = ShadowLiveEncoder.ENCODER)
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

        // the client's events come on the main looper
        LiveTests.await(() -> events.contains("onStarted") && server.tags.size() == 4);
        assertEquals("[live/key1]", server.published.toString());
        assertEquals(640.0, server.metadata.get("width"));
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
        LiveTests.await(() -> server.commands.contains("deleteStream"));
        server.stop();
    }

    @Test
    public void lowerFrameRateReachesTheCodecAsFrameRate() {
        // the publisher drops to 25 fps on a slow network; the codec must not get 25 bps
        List<String> params = new ArrayList<>();
        ScreenGLEncoder video = new ScreenGLEncoder(null, 640, 360, 320, 2000000, 30) {
            @Override
            public void setParameter(String key, int value) {
                params.add(key + "=" + value);
            }
        };
        LiveEncoder encoder = new LiveEncoder(null);
        ReflectionHelpers.setField(encoder, "videoSource", video);
        encoder.setVideoFrameRate(25);
        assertEquals("[frame-rate=25]", params.toString());
    }
}
