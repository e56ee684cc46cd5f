/*
 * Taps the first toolbox row to switch the screenshot bubble on, waits for its draggable view, and
 * taps that view to start a capture. grantScreenCapture answers the screen-capture request, and
 * the test then waits for a toast. No frame ever arrives, so the toast must carry the
 * save-screenshot error text. The bubble must still be shown afterwards, which proves a failed
 * capture leaves it in place.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.RecorderTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screenshot bubble from the floating window's toolbox. The projection's virtual display
 * renders nothing into the ImageReader under Robolectric, so the capture ends at its timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotWindowManagerTest {

    @After
    public void tearDown() {
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toolboxSwitchShowsTheBubbleThatTakesScreenshots() throws Exception {
        Application app = RecorderTestEnv.setUp();
        RecorderTestEnv.tapToolboxRow(app, 0);
        // The bubble is added from posted work, so the test idles until its view can be found in a
        // window.
        RecorderTestEnv.idleUntil(() -> RecorderTestEnv.findInWindows(app, R.id.screenshot_draggable_view) != null);

        assertTrue(FloatingWindowPrefs.getInstance(app).isEnabled());
        View bubble = RecorderTestEnv.findInWindows(app, R.id.screenshot_draggable_view);
        assertNotNull(bubble);
        bubble.performClick();
        // The tap leads to a screen-capture request; the grant lets the capture begin, and the
        // wait below then covers its timeout.
        RecorderTestEnv.grantScreenCapture(app);
        RecorderTestEnv.idleUntil(() -> ShadowToast.shownToastCount() > 0);

        // The toast uses a custom view, so its text is read from the durec_toast_msg TextView
        // inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_save_screenshot_error), toast.getText().toString());
        assertTrue(RecorderTestEnv.findInWindows(app, R.id.screenshot_draggable_view).isShown());
    }
}
