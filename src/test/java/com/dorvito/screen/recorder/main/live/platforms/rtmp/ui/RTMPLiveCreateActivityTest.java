package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTMPLiveCreateActivityTest {

    @Test
    public void firstServerIsSavedThenStartRunsTheLiveUpToTheEncoder() {
        Application app = LiveTests.prepareLiveStart(false);
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        LiveTests.clickLiveButton();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("rtmp://127.0.0.1:1935/live");
        ((EditText) edit.findViewById(R.id.et_rtmp_password)).setText("key1");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(edit.isFinishing());

        RTMPLiveCreateActivity create = Robolectric.buildActivity(RTMPLiveCreateActivity.class,
                LiveTests.awaitActivity(RTMPLiveCreateActivity.class)).setup().get();
        assertEquals("rtmp://127.0.0.1:1935/live",
                ((TextView) create.findViewById(R.id.rtmp_server_addr_content)).getText().toString());
        assertEquals("key1", ((TextView) create.findViewById(R.id.rtmp_stream_cipher_content)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.rtmp_start));
        RtmpServerInfoCopier info = LiveController.getCurrent();
        assertEquals("rtmp://127.0.0.1:1935/live", info.getName());
        assertEquals("key1", info.getUrl());
        // fetched, published, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
        assertTrue(create.findViewById(R.id.rtmp_start).isEnabled());
    }
}
