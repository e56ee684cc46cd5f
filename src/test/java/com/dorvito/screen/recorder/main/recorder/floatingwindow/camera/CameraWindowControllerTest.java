/*
 * Robolectric tests for the floating camera bubble that the floating window's toolbox turns on.
 * Each test registers a camera with ShadowCamera, taps toolbox row 1 and looks for the bubble
 * among the app's windows. tearDown quits the app after each test. One test switches the bubble on
 * and off and checks the camera preference follows. The other drags the bubble, dismisses and
 * reshows it through the controller, and checks that the window comes back at the dropped
 * position.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.RecorderTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera bubble from the floating window's toolbox. Robolectric's TextureView never gets a
 * surface texture, so the camera preview itself (Camera.open into that texture) is not reached.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWindowControllerTest {

    @After
    public void tearDown() {
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toolboxSwitchShowsAndClosesTheCameraBubble() throws Exception {
        Application app = RecorderTestEnv.setUp();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // One front-facing camera is registered at id 0 before the toolbox is tapped.
        ShadowCamera.addCameraInfo(0, front);
        RecorderTestEnv.tapToolboxRow(app, 1);

        assertTrue(CameraPreferences.getInstance(app).isEnabled());
        CameraBubbleView bubble = RecorderTestEnv.findInWindows(app, CameraBubbleView.class);
        assertNotNull(bubble);
        // The preference is on, and the bubble is both attached to a window and shown.
        assertTrue(bubble.isShown());

        Thread.sleep(1100); // the switch is locked for a second after each change
        RecorderTestEnv.tapToolboxRow(app, 1);
        assertFalse(CameraPreferences.getInstance(app).isEnabled());
        // After the second tap the preference is off and no window holds a bubble.
        assertNull(RecorderTestEnv.findInWindows(app, CameraBubbleView.class));
    }

    /** A dragged bubble is stored where it was dropped and reopens there. */
    @Test
    public void draggedBubbleReopensWhereItWasDropped() throws Exception {
        Application app = RecorderTestEnv.setUp();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecorderTestEnv.tapToolboxRow(app, 1);
        CameraBubbleView bubble = RecorderTestEnv.findInWindows(app, CameraBubbleView.class);
        // A down at (0,0), a move to (40,60) and an up at (40,60) make one drag. The window params
        // read after the up are the dropped position.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 60, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 60, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getRootView().getLayoutParams();
        int droppedX = params.x;
        int droppedY = params.y;

        // The bubble is dismissed and shown again through the singleton controller. Idling the
        // main looper lets the new bubble be added before it is looked up.
        CameraWindowController.getInstance(app).dismiss();
        CameraWindowController.getInstance(app).show();
        shadowOf(Looper.getMainLooper()).idle();
        bubble = RecorderTestEnv.findInWindows(app, CameraBubbleView.class);
        params = (WindowManager.LayoutParams) bubble.getRootView().getLayoutParams();
        // Both coordinates must equal the dropped ones, which shows the position was stored and
        // reused.
        assertEquals(droppedX, params.x);
        assertEquals(droppedY, params.y);
    }
}
