/*
 * Publishes an RTMP live without an encoder and drives its floating control. A tap opens the menu
 * and starts the live timer, and the menu's middle entry pauses the live. Its first entry, once
 * confirmed in a dialog, stops the live. The streamer's private state is read by reflection to
 * check the pause.
 */
package com.dorvito.screen.recorder.main.live.common.ui.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RTMPLiveCreateActivity;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveFloatWindowManagerTest {

    @Test
    public void liveStartShowsTheControlWhosePauseAndStopDriveTheLive() throws Exception {
        Application app = LiveTests.prepareLiveStart(false);
        // the RTMP create screen selects the platform (and, being the app's screen, launches its modules)
        Robolectric.buildActivity(RTMPLiveCreateActivity.class).setup();
        // Setting up the create screen leaves the session in LiveController, where the test takes
        // it.
        LiveStreamer streamer = LiveController.getLiveStream();
        LiveTests.asPublished(streamer);

        TextView time = (TextView) LiveTests.inWindows(R.id.durec_livefloat_live_time);
        assertNotNull("the live control is shown", time);
        // a tap opens the menu (RTMP: stop, pause, tools) and shows the live time
        ((View) LiveTests.inWindows(R.id.durec_livefloat_center_layout_full).getParent()).performClick();
        // The tap goes to the layout's parent, which is the control's clickable container. Looper
        // time moves only when idleFor advances it, so the timer's text depends on this duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:01", time.getText().toString());
        ViewGroup menu = LiveTests.window(FloatingActionMenu.class);
        // The menu has three entries: index 0 stops the live, index 1 pauses it, and index 2 opens
        // the tools.
        assertEquals(3, menu.getChildCount());

        menu.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveTests.toasted(app.getString(R.string.durec_live_pause_prompt)));
        assertEquals(LiveStreamer.State.PAUSED, stateOf(streamer));

        ((View) LiveTests.inWindows(R.id.durec_livefloat_center_layout_full).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop asks for confirmation, and pos_btn is that dialog's confirming button.
        LiveTests.inWindows(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(streamer.isStopped());
        // After the stop, the live time is hidden but still takes its place in the layout.
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    private static LiveStreamer.State stateOf(LiveStreamer streamer) throws Exception {
        // Reads LiveStreamer's private state field; renaming that field breaks this lookup.
        Field state = LiveStreamer.class.getDeclaredField("state");
        state.setAccessible(true);
        return (LiveStreamer.State) state.get(streamer);
    }
}
