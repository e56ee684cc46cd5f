/*
 * Robolectric tests of the multicast live setup screen. One test opens the YouTube editor from its
 * title row. The other two press the start button, with stub endpoints for the platform APIs and
 * the relay, and then check the stream name and the targets registered with the relay. The start
 * tests set everything the activity reads before building it: the endpoint state, a signed-in
 * platform, that platform's checkbox in MultiCastSettings and the audio permission.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.stubserver.FacebookEndpoints;
import com.dorvito.stubserver.LiveEndpoints;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiCastCreateLiveActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        // The Facebook token is global, so it is cleared to keep it from leaking into the other
        // tests.
        AccessToken.setCurrentAccessToken(null);
        // The YouTube title test never starts a server, so server can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void youtubeTitleOpensItsEditorWithTheStatusRow() {
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        MultiCastCreateLiveActivity create = Robolectric.buildActivity(MultiCastCreateLiveActivity.class).setup().get();

        create.findViewById(R.id.platform_youtube).findViewById(R.id.platform_live_title_tv).performClick();

        MultiCastYoutubeEditorActivity editor = Robolectric.buildActivity(MultiCastYoutubeEditorActivity.class,
                shadowOf(create).getNextStartedActivityForResult().intent).setup().get();
        TextView status = editor.findViewById(R.id.item_live_to).findViewById(R.id.platform_edit_choose_item_title);
        assertEquals(app.getString(R.string.durec_live_status), status.getText().toString());
    }

    @Test
    public void startRegistersThePlatformsWithTheRelayAndStreamsToIt() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
        LiveEndpoints.register(server);
        // The ingest url the YouTube stub hands out; the target registered below is this url with
        // the stream key yt-key-1 appended.
        server.state.put("youtube.ingestion", "rtmp://127.0.0.1:1935/live2");
        // The relay base url; the state's name becomes this url plus the session id, here
        // session-1.
        server.state.put("multi.relay", "rtmp://127.0.0.1:1936/relay");
        Application app = LiveTests.prepareLiveStart(true);
        LiveTests.signInYouTube();
        MultiCastSettings.getInstance(app).setYoutubeChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MultiCastCreateLiveActivity create = Robolectric.buildActivity(MultiCastCreateLiveActivity.class).setup().get();

        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        MulticastState state = LiveController.getCurrent();
        // The name is set only once the relay session exists, so the test waits for it instead of
        // reading it at once.
        LiveTests.await(() -> state.getName() != null);
        assertEquals("rtmp://127.0.0.1:1936/relay/session-1", state.getName());
        // Only YouTube is checked, so the relay holds exactly one target, of type 1, carrying the
        // full ingest url.
        assertEquals("[{\"type\":1,\"name\":\"youtube\",\"value\":\"rtmp://127.0.0.1:1935/live2/yt-key-1\"}]",
                LiveEndpoints.targets(server, "session-1").toString());
        // published to the relay, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
    }

    @Test
    public void startCreatesTheFacebookLiveAndRegistersItWithTheRelay() throws Exception {
        server = StubServer.start().pointApp();
        FacebookEndpoints.register(server);
        LiveEndpoints.register(server);
        server.state.put("multi.relay", "rtmp://127.0.0.1:1936/relay");
        Application app = LiveTests.prepareLiveStart(true);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        // The relay targets are read back below under this same id.
        FbLivePrefs.getInstance(app).setFacebookDataSource("session-fb");
        MultiCastSettings.getInstance(app).setFacebookChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MultiCastCreateLiveActivity create = Robolectric.buildActivity(MultiCastCreateLiveActivity.class).setup().get();
        MulticastState state = LiveController.getCurrent();
        // the title the Facebook editor stores
        state.platformInfo.setChannelName("Cooking live");

        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        LiveTests.await(() -> state.getName() != null);
        // The live id comes from the Facebook stub, so the test reads it from the state to build
        // the expected url.
        String liveId = state.facebookLive.getLiveId();
        assertEquals("[{\"type\":1,\"name\":\"facebook\",\"value\":\"rtmp://127.0.0.1:1935/rtmp/FB-" + liveId + "-0-key\"}]",
                LiveEndpoints.targets(server, "session-fb").toString());
        LiveTests.awaitEncoderEnd(streamer);
        // The stub's most recent live request carried the title set on the state before the start.
        assertEquals("Cooking live", FacebookEndpoints.lastLive(server).get("title").getAsString());
    }
}
