/*
 * Starts a live stream against a StubServer that serves the account and YouTube endpoints, with
 * the signed-in access token marked expired in the server's state. The start button leads to the
 * permission prompt, and granting it lets the streamer continue. The test waits until the server
 * holds a broadcast with the entered title. It then checks that the app holds the server's new
 * token and that a refresh request was made.
 */
package com.dorvito.capturefree.recorder.base.api;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.dorvito.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class YoutubeClientTest {
    private StubServer server;

    @After
    public void tearDown() {
        // Stops the server that the test started.
        server.stop();
    }

    /** YouTube refuses the expired token: the client refreshes it once and the call goes again with the new one. */
    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        YouTubeEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        String expired = YouTubeAccountState.getInstance().getAccessToken();
        // The token read here, before the flow starts, is the one put in the "youtube.expired"
        // set, so the first YouTube call carries a token the server treats as expired.
        server.state.put("youtube.expired", new HashSet<>(Collections.singleton(expired)));
        // RECORD_AUDIO is granted before the start button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Refreshed stream");
        create.findViewById(R.id.live_start_button).performClick();
        LiveTests.awaitActivity(DuRecordPermissionPromptActivity.class);
        LiveStreamer streamer = LiveController.getLiveStream();
        // Answers the permission prompt the streamer waits on, letting the start continue.
        streamer.onPermissionGranted();

        // Polls until the server's broadcast carries the entered title.
        waitFor(() -> "Refreshed stream".equals(YouTubeEndpoints.broadcast(server).getAsJsonObject("snippet").get("title").getAsString()));
        // After the refresh the app must hold the server's current "google.token" value, not the
        // expired one.
        assertEquals(server.state.get("google.token"), YouTubeAccountState.getInstance().getAccessToken());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /identity/google/refreshToken")));
    }
}
