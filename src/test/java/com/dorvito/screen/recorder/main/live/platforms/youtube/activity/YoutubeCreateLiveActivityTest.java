/*
 * Robolectric tests for the YouTube live screens. The main test runs a full start against a local
 * stub server. It registers the YouTube endpoints, sets the ingestion address, captures the body
 * posted to the live portal, signs in and grants audio, and presses start past the consent step.
 * It then checks the stream key, URL, broadcast title and reported channel, and waits for the
 * encoder to end the live. The other tests cover the authorization screen handling a later
 * intent's request code, the cover row previewing an existing cover file, and the privacy picker
 * showing again after it is dismissed.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.ui.PrivacyDialogBuilder;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class YoutubeCreateLiveActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startUpdatesTheBroadcastAndStreamsToItsIngestion() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
        // The stub serves this as the stream's ingestion address, and the test later expects the
        // broadcast info's URL to equal it exactly.
        server.state.put("youtube.ingestion", "rtmp://127.0.0.1:1935/live2");
        // the backend's live portal, which the start is reported to
        String[] report = new String[1];
        // The body is kept in a one-slot array because the lambda can only capture effectively
        // final locals; the test thread polls report[0] until the handler fills it.
        server.on("POST /v2/lvportal/start.do", ex -> {
            report[0] = StubServer.body(ex);
            StubServer.reply(ex, 200, "{}");
        });
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("My first stream");
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        LiveBroadcastInfo info = LiveController.getCurrent();
        // The key arrives asynchronously, so it is polled. The URL is only read after the key is
        // set.
        LiveTests.await(() -> "yt-key-1".equals(info.getStreamKey()));
        assertEquals("rtmp://127.0.0.1:1935/live2", info.getUrl());
        // Reads back the broadcast the stub stored, showing that the text typed into the name
        // field reached the update request.
        assertEquals("My first stream", YouTubeEndpoints.broadcast(server).getAsJsonObject("snippet").get("title").getAsString());
        // the start is reported with the broadcast's channel, as YouTube tells it
        LiveTests.await(() -> report[0] != null);
        assertEquals("Stub Channel", new JSONObject(report[0]).getString("channelName"));
        // published to the ingestion, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
    }

    /** A request delivered to the running authorization screen (onNewIntent) is the one it handles. */
    @Test
    public void authorizationHandlesTheNewIntentsRequest() {
        Application app = LiveTests.prepareLiveStart(false);
        // The first intent carries request code 1001 and a SIGN_IN target intent. The second,
        // delivered through newIntent, carries request code 1003 and no target.
        Intent auth = new Intent(app, YoutubeAuthorizationActivity.class).putExtra("target_intent", new Intent("SIGN_IN")).putExtra("request_code", 1001);
        ActivityController<YoutubeAuthorizationActivity> screen = Robolectric.buildActivity(YoutubeAuthorizationActivity.class, auth).setup();
        screen.newIntent(new Intent(app, YoutubeAuthorizationActivity.class).putExtra("request_code", 1003));
        // The last permission the screen requested shows which request it acted on. GET_ACCOUNTS
        // is expected from handling the second intent's code 1003, not the first intent's code
        // 1001.
        String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
        screen.destroy();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked[0]);
    }

    /** The settings' cover row opens the preview of the cover already set. */
    @Test
    public void coverRowPreviewsTheSetCover() throws Exception {
        LiveTests.prepareLiveStart(false);
        VideoTestFiles.mountRecordings();
        // A 4x4 PNG is written to the live cover path after the recordings are mounted, so a cover
        // already exists when the settings screen opens.
        try (FileOutputStream out = new FileOutputStream(RecordingPaths.RecordMasterPaths.getLiveVideoCoverFile())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        YoutubeLiveSettingActivity settings = Robolectric.buildActivity(YoutubeLiveSettingActivity.class).setup().get();
        settings.onItemClick(R.id.live_setting_set_cover);
        // Runs the main-looper tasks the click posted, so the preview dialog exists before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The privacy picker opens again from the same builder once it was closed. */
    @Test
    public void privacyPickerShowsAgainAfterItCloses() {
        LiveTests.prepareLiveStart(false);
        PrivacyDialogBuilder picker = new PrivacyDialogBuilder(Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get())
                .setTitleResId(R.string.durec_live_status).setDefaultValue("public");
        picker.show();
        // The first dialog is dismissed and its callbacks are drained. The second show() on the
        // same builder must then give a dialog that is showing.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        picker.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
