/*
 * Starts the app's floating window through DuRecorderModules and runs the main looper until it is
 * idle. It then checks that the bubble is showing, that its menu is open and that the tools button
 * is attached to a window. Next it taps the video button and waits for an activity start, which
 * must open HomeActivity on the local videos tab. The teardown quits the app after each test, so
 * the shown window and its manager do not carry into the next test.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.recorder.RecorderTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The floating window the app start shows, and its menu item for the local videos. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {

    @After
    public void tearDown() {
        // Runs after every test, so the floating window and its singleton manager are torn down
        // before the next test sets up.
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsTheBubbleWhoseMenuOpensLocalVideos() throws Exception {
        Application app = RecorderTestEnv.setUp();
        DuRecorderModules.launchAppFloatWindow(app, true);
        // idle runs every task posted to the main looper, so the window that is added
        // asynchronously is in place before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FloatingWindowManager.isShowing());
        assertTrue(FloatingWindowManager.getInstance(app).isMenuOpen());
        assertNotNull(RecorderTestEnv.findInWindows(app, R.id.float_window_tools_button_id));

        RecorderTestEnv.findInWindows(app, R.id.float_window_video_button_id).performClick();
        // The click can start the activity from posted work, so the test idles until Robolectric
        // records a start instead of reading it at once.
        RecorderTestEnv.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent videos = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals("localVideos", videos.getStringExtra("key_tab"));
    }
}
