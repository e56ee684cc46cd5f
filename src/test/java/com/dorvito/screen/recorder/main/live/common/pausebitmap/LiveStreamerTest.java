/*
 * Checks that a stop arriving after a successful fetch wins. fetchLiveInfo reports success and
 * then stops at once, before the publish that the success posted to the main looper can run.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamerTest {

    /** A stop after the fetch succeeded but before the posted publish runs leaves the live stopped. */
    @Test
    public void stopBeforeThePublishRunsKeepsTheLiveStopped() {
        LiveStreamer streamer = new LiveStreamer() {
            @Override
            protected void fetchLiveInfo() {
                onFetchSuccess("rtmp://127.0.0.1:1935/live/key1");
                stopLive();
            }

            @Override
            protected boolean shouldRecordAudio() {
                return true;
            }
        };
        // The state is set directly so that onPermissionGranted starts from a prepared session.
        streamer.state = LiveStreamer.State.PREPARED;
        streamer.onPermissionGranted();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(streamer.isStopped());
        // No publisher may exist once the stop has landed.
        assertNull(streamer.publisher);
    }
}
