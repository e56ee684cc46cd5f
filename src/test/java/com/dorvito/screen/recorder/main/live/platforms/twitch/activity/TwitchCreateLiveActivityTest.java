/*
 * Two Robolectric tests of the Twitch create-live screen against a local StubServer. In the first,
 * starting a live sets the channel title on the server and fills the current LiveParams with the
 * ingest address and key. In the second, clearing a saved category removes it from those same
 * params. LiveController.getCurrent() is read after the screen has been set up, and the asserts
 * rely on it being the params object the screen keeps changing.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchUserJson;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.TwitchEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitchCreateLiveActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSetsTheChannelTitleAndStreamsToTheIngest() throws Exception {
        server = StubServer.start().pointApp();
        TwitchEndpoints.register(server);
        // This is the ingest address the server hands out. The params must later return it from
        // getName().
        server.state.put("twitch.ingest", "rtmp://127.0.0.1:1935/app");
        Application app = LiveTests.prepareLiveStart(true);
        TwitchTokenHelper.saveAccessToken("tw-token");
        // The audio permission is granted beforehand so that the start does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TwitchCreateLiveActivity create = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Speedrun night");
        // Clicks start, goes past the consent step and returns the LiveStreamer. The encoder-end
        // wait at the end of the test needs that streamer.
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        LiveParams params = LiveController.getCurrent();
        // The title reaches the server asynchronously, so the test polls the channel record until
        // its "status" field equals the typed name.
        LiveTests.await(() -> "Speedrun night".equals(TwitchEndpoints.channel(server).get("status").getAsString()));
        // As these two asserts pin them, getName() holds the ingest URL and getUrl() holds the
        // stream key "live_tw1_key".
        assertEquals("rtmp://127.0.0.1:1935/app", params.getName());
        assertEquals("live_tw1_key", params.getUrl());
        // published to the ingest, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
    }

    /** A category cleared with its delete icon no longer goes with the live. */
    @Test
    public void clearedCategoryLeavesTheLive() throws Exception {
        server = StubServer.start().pointApp();
        TwitchEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        TwitchTokenHelper.saveAccessToken("tw-token");
        // The category is saved as JSON before the screen is created, so the screen loads "Chess"
        // during setup.
        TwitchPrefs.getInstance(app).setCategory(TwitchUserJson.toJson(new StreamInfo("Chess", "")));
        TwitchCreateLiveActivity create = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        LiveParams params = LiveController.getCurrent();
        // The category name is carried in getStreamKey().
        assertEquals("Chess", params.getStreamKey());

        create.findViewById(R.id.live_stream_category_selector).performClick();
        // The same params object is checked again, so null shows that the click cleared the
        // category in place.
        assertNull(params.getStreamKey());
    }
}
