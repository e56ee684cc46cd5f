/*
 * Saves a first RTMP server through the live button, then opens the RTMP live settings from the
 * create screen. The test sets the resolution through a dialog, then opens the server manager,
 * adds a second server and picks it. It expects the already-open create screen to show the second
 * server's address. Each screen is built from the intent its predecessor recorded, since
 * Robolectric does not launch activities.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RTMPLiveSettingActivityTest {

    /**
     * The key is always "key". The custom name is what the server manager later lists, and the
     * test clicks the server by that name.
     */
    private static void saveServer(EditServerActivity edit, String url, String name) {
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText(url);
        ((EditText) edit.findViewById(R.id.et_rtmp_password)).setText("key");
        ((EditText) edit.findViewById(R.id.et_rtmp_custom_name)).setText(name);
        edit.findViewById(R.id.tv_save).performClick();
    }

    @Test
    public void settingsSetTheResolutionAndTheServerManagerSwitchesServers() {
        Application app = LiveTests.prepareLiveStart(false);
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        LiveTests.clickLiveButton();
        saveServer(Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get(), "rtmp://127.0.0.1/one", "First");
        RTMPLiveCreateActivity create = Robolectric.buildActivity(RTMPLiveCreateActivity.class,
                LiveTests.awaitActivity(RTMPLiveCreateActivity.class)).setup().get();

        create.findViewById(R.id.rtmp_settings).performClick();
        RTMPLiveSettingActivity settings = Robolectric.buildActivity(RTMPLiveSettingActivity.class,
                LiveTests.awaitActivity(RTMPLiveSettingActivity.class)).setup().get();
        LiveTests.clickText(settings.getWindow().getDecorView(), app.getString(R.string.durec_live_resolution));
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "360p");
        // The resolution is saved asynchronously, so it is awaited.
        LiveTests.await(() -> "360p".equals(RtmpLiveSettings.getInstance(app).getLiveResolution()));

        LiveTests.clickText(settings.getWindow().getDecorView(), app.getString(R.string.durec_rtmp_server_manager));
        ServerManagerActivity servers = Robolectric.buildActivity(ServerManagerActivity.class,
                LiveTests.awaitActivity(ServerManagerActivity.class)).setup().get();
        // The add button is expected to open a new EditServerActivity, which is built next.
        servers.findViewById(R.id.tv_add).performClick();
        saveServer(Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get(), "rtmp://127.0.0.1/two", "Second");
        LiveTests.clickText(servers.getWindow().getDecorView(), "Second");
        // The create screen built before the settings is the one checked, so picking a server must
        // reach that existing instance.
        LiveTests.await(() -> "rtmp://127.0.0.1/two".equals(
                ((TextView) create.findViewById(R.id.rtmp_server_addr_content)).getText().toString()));
    }
}
