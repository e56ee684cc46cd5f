/*
 * Saves a single RTMP server through the live button's first-run edit screen, opens the server
 * manager directly and taps delete on that server. It expects the deletion to be refused with a
 * toast.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Its own class (own JVM): the server it saves stays in the database singleton. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerActivityTest {

    /** The only saved server stays: deleting it is refused with a toast. */
    @Test
    public void theOnlyServerIsNotDeleted() {
        Application app = LiveTests.prepareLiveStart(false);
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        LiveTests.clickLiveButton();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class,
                LiveTests.awaitActivity(EditServerActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("rtmp://127.0.0.1/one");
        // Only the address is filled. The key and custom name stay as the screen leaves them.
        edit.findViewById(R.id.tv_save).performClick();
        ServerManagerActivity servers = Robolectric.buildActivity(ServerManagerActivity.class).setup().get();
        RecyclerView list = servers.findViewById(R.id.recycler_view);
        // The list loads from the database, so the single row is awaited before it is used.
        LiveTests.await(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.rtmp_server_delete).performClick();
        // The refusal is checked through the toast text, right after the click.
        assertTrue(LiveTests.toasted(app.getString(R.string.durec_rtmp_server_cannot_delete_last_one)));
    }
}
