/*
 * Runs the custom-RTMP flow under Robolectric. The startOn helper opens the live button with no
 * servers saved, saves the first server through EditServerActivity, and returns the create screen
 * once the saved address has loaded. The tests check that the session takes the address and key,
 * that a real publish reaches an RtmpServer with ShadowLiveEncoder installed, and how the
 * address's clipboard chip behaves. The encoder-shadow test stops the LiveController before
 * stopping the server in finally.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.ShadowLiveEncoder;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.stubserver.RtmpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RTMPLiveCreateActivityTest {

    /** From the home feed's live button: the first server is saved, then the create screen's start is tapped. */
    private static RTMPLiveCreateActivity startOn(String url, String key) {
        Application app = LiveTests.prepareLiveStart(false);
        // With this set to false before the live button is tapped, the tap is expected to open
        // EditServerActivity rather than the create screen.
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        LiveTests.clickLiveButton();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText(url);
        ((EditText) edit.findViewById(R.id.et_rtmp_password)).setText(key);
        edit.findViewById(R.id.tv_save).performClick();
        // A successful save finishes the edit screen.
        assertTrue(edit.isFinishing());

        RTMPLiveCreateActivity create = Robolectric.buildActivity(RTMPLiveCreateActivity.class,
                LiveTests.awaitActivity(RTMPLiveCreateActivity.class)).setup().get();
        // the saved server comes from the database
        LiveTests.await(() -> url.equals(((TextView) create.findViewById(R.id.rtmp_server_addr_content)).getText().toString()));
        assertEquals(key, ((TextView) create.findViewById(R.id.rtmp_stream_cipher_content)).getText().toString());
        // The permission is granted after the create screen is built but before any start tap.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return create;
    }

    @Test
    public void firstServerIsSavedThenStartRunsTheLiveUpToTheEncoder() {
        RTMPLiveCreateActivity create = startOn("rtmp://127.0.0.1:1935/live", "key1");
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.rtmp_start));
        RtmpServerInfoCopier info = LiveController.getCurrent();
        // The session's name holds the server address and its url holds the stream key.
        assertEquals("rtmp://127.0.0.1:1935/live", info.getName());
        assertEquals("key1", info.getUrl());
        // fetched, published, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
        // After the encoder ends the live, the start button is enabled again, so another start is
        // possible.
        assertTrue(create.findViewById(R.id.rtmp_start).isEnabled());
    }

    /** With the encoder's output at hand, the publish reaches the server and the live shows its control. */
    @Test
    @Config(shadows = ShadowLiveEncoder.class, instrumentedPackages = ShadowLiveEncoder.ENCODER)
    public void publishToTheServerReachesLivingWithTheLiveControl() throws Exception {
        RtmpServer server = RtmpServer.start();
        try {
            // server.url("live") gives the RtmpServer's address with "live" as the application.
            // Together with key "key1", the publish target is "live/key1".
            LiveStreamer streamer = LiveTests.startPastConsent(startOn(server.url("live"), "key1").findViewById(R.id.rtmp_start));
            // The floating live-time view appearing is the signal that the live has reached its
            // living state.
            LiveTests.await(() -> LiveTests.inWindows(R.id.durec_livefloat_live_time) != null);
            assertTrue(streamer.isLive());
            assertEquals("[live/key1]", server.published.toString());
            // Exactly one publish command is expected, so a repeated publish would fail this
            // check.
            assertEquals(1, server.commands.stream().filter("publish"::equals).count());
        } finally {
            // Stopping the controller before the server ends the live while the server can still
            // answer.
            LiveController.stop(RuntimeEnvironment.getApplication());
            server.stop();
        }
    }

    /** The address's paste chip, tapped after the clipboard was emptied, leaves the address as typed. */
    @Test
    public void pasteChipAfterTheClipboardIsEmptiedLeavesTheAddress() {
        Application app = LiveTests.prepareLiveStart(false);
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled before the edit screen opens, so the paste chip is shown.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "rtmp://127.0.0.1/copied"));
        LiveTests.clickLiveButton();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get();
        EditText url = edit.findViewById(R.id.et_rtmp_url);
        url.setText("rtmp://");
        View chip = edit.findViewById(R.id.tv_rtmp_url_clipboard);
        assertEquals(View.VISIBLE, chip.getVisibility());

        // Emptying the clipboard after the chip became visible checks the tap against the
        // clipboard's contents at tap time.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
        chip.performClick();
        assertEquals("rtmp://", url.getText().toString());
    }
}
