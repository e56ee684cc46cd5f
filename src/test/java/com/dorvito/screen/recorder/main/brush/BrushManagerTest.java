package com.dorvito.screen.recorder.main.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.RecorderTestEnv;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The brush from the floating window's toolbox. Robolectric's default (legacy) graphics keep no
 * pixels, so the strokes themselves are not read back; the windows and modes are.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushManagerTest {

    @After
    public void tearDown() {
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toolboxBrushDrawsOverTheScreenUntilClosedToItsButton() throws Exception {
        Application app = RecorderTestEnv.setUp();
        RecorderTestEnv.tapToolboxRow(app, 2);

        assertTrue(BrushSettings.getInstance(app).isEnabled());
        CanvasView canvas = RecorderTestEnv.findInWindows(app, CanvasView.class);
        assertNotNull(canvas);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, canvas.getWidth());
        long t = SystemClock.uptimeMillis();
        assertTrue(canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0)));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280, 100, 0));
        RecorderTestEnv.findInWindows(app, R.id.durec_brush_drawing_eraser).performClick();
        assertEquals(1, canvas.getMode());
        RecorderTestEnv.findInWindows(app, R.id.durec_brush_drawing_cancel).performClick();

        RecorderTestEnv.findInWindows(app, R.id.durec_brush_drawing_close).performClick();
        assertNull(RecorderTestEnv.findInWindows(app, CanvasView.class));
        assertNotNull(RecorderTestEnv.findInWindows(app, R.id.brush_drag));
        Thread.sleep(600); // mode switches closer than 500 ms are dropped
        RecorderTestEnv.findInWindows(app, R.id.brush_drag).performClick();
        CanvasView fresh = RecorderTestEnv.findInWindows(app, CanvasView.class);
        assertNotNull(fresh);
        assertEquals(0, fresh.getMode()); // closing discarded the old canvas
        assertNull(RecorderTestEnv.findInWindows(app, R.id.brush_drag));
    }

    /** A screenshot taken while the colour screen is open leaves the drawing toolbar shown on return. */
    @Test
    public void screenshotFromTheConfigScreenKeepsTheDrawingToolbar() throws Exception {
        Application app = RecorderTestEnv.setUp();
        RecorderTestEnv.tapToolboxRow(app, 2);
        Thread.sleep(600); // mode switches closer than 500 ms are dropped
        RecorderTestEnv.findInWindows(app, R.id.durec_brush_drawing_pick).performClick();
        ScreenshotManager.getInstance(app).takeScreenshot();
        RecorderTestEnv.grantScreenCapture(app);
        RecorderTestEnv.idleUntil(() -> ShadowToast.shownToastCount() > 0); // no frames: the save fails

        Thread.sleep(600);
        RecorderTestEnv.findInWindows(app, R.id.durec_brush_config_close).performClick();
        assertEquals(View.VISIBLE, RecorderTestEnv.findInWindows(app, R.id.durec_brush_drawing_toolbar).getVisibility());
        BrushManager.disableBrush(app); // the settings singleton outlives the test
    }
}
