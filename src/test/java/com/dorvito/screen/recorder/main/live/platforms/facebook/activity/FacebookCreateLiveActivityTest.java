package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.dorvito.stubserver.FacebookEndpoints;
import com.dorvito.stubserver.StubServer;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookCreateLiveActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startCreatesAndPublishesALiveVideoAndStreamsToIt() throws Exception {
        server = StubServer.start().pointApp();
        FacebookEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        // signed in: the login SDK's token and the app server's session
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        FbLivePrefs.getInstance(app).setFacebookDataSource("session-fb");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FacebookCreateLiveActivity create = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Cooking live");
        create.findViewById(R.id.live_start_button).performClick();
        // Robolectric has no MediaProjection: the screen-capture consent is the boundary
        LiveTests.awaitActivity(DuRecordPermissionPromptActivity.class);
        LiveStreamer streamer = LiveController.getLiveStream();
        streamer.onPermissionGranted();

        FacebookLiveSession session = LiveController.getCurrent();
        LiveTests.await(() -> FacebookEndpoints.lastLive(server) != null
                && "LIVE_NOW".equals(FacebookEndpoints.lastLive(server).get("status").getAsString()));
        assertEquals("Cooking live", FacebookEndpoints.lastLive(server).get("title").getAsString());
        assertEquals("rtmp://127.0.0.1:1935/rtmp/", session.getName());
        assertEquals("FB-" + session.getLiveId() + "-0-key", session.getUrl());
        assertEquals(session.getLiveId(), session.getVideoId());
        // published to the live video; no codec under Robolectric, so the encoder ends the live
        LiveTests.await(() -> LiveTests.toasted("durec_live_stream_encode_error"));
        assertTrue(streamer.isStopped());
    }
}
