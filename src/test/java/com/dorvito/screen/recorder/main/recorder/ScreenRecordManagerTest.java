/*
 * Exercises ScreenRecordManager from its entries: the floating record button with pause, resume
 * and save, a failing GL encoder, the home card, and a shake. Tests compare numeric states from
 * getState. Per the test's own comments, 2 follows the record click before consent, 3 is counting
 * down, 5 is recording, 6 is paused, and 1 is idle again after a stop or failure. recordFromMenu
 * starts a level-2 recording and captures the path from the VIDEO_CREATED broadcast. Each test
 * calls RecorderTestEnv.setUp first, and tearDown quits the app after each test.
 */
package com.dorvito.screen.recorder.main.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.scene.result.RecordResultActivity;
import com.dorvito.screen.recorder.media.MediaProfiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Recording from its entries (floating menu, home card, shake). Robolectric has no screen to
 * capture: the platform MediaRecorder behind encoder level 2 takes the projection's virtual
 * display but writes no bytes, and MediaCodec gives the GL encoder of level 0 no input surface;
 * everything around them runs for real.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordManagerTest {

    @After
    public void tearDown() {
        // Runs after every test, including one that fails partway.
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    /** Starts a level-2 recording from the floating menu; returns where VIDEO_CREATED lands. */
    private static String[] recordFromMenu(Application app, ScreenRecordManager manager) throws Exception {
        // Level 2 uses the platform MediaRecorder, which accepts the virtual display under
        // Robolectric. The countdown is 3 s.
        MediaProfiles.getInstance(app).setEncodeLevel(2);
        MediaProfiles.getInstance(app).setCountdownDuration(3);
        // A one-element array lets the anonymous receiver store the path for the caller; it stays
        // null until the broadcast arrives.
        final String[] created = {null};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created[0] = intent.getStringExtra("key_video_path");
            }
        }, new IntentFilter("com.dorvito.screen.recorder.action.VIDEO_CREATED"));

        DuRecorderModules.launchAppFloatWindow(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The click moves the state to 2 at once, before any consent is given.
        RecorderTestEnv.findInWindows(app, R.id.float_window_record_button_id).performClick();
        assertEquals(2, manager.getState());
        RecorderTestEnv.grantScreenCapture(app);
        // idleUntil's 20 s of looper time comfortably covers the 3 s countdown.
        RecorderTestEnv.idleUntil(() -> manager.getState() == 5); // after the 3 s countdown
        assertTrue(manager.isRecording());
        // Returns the holder rather than a string, because the path only arrives when the
        // recording is saved later.
        return created;
    }

    @Test
    public void menuRecordsPausesResumesAndSavesTheVideo() throws Exception {
        Application app = RecorderTestEnv.setUp();
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        String[] created = recordFromMenu(app, manager);

        // Records at least 1 s of time before pausing, so resuming must add time beyond this
        // point.
        RecorderTestEnv.idleUntil(() -> manager.getRecordedTime() >= 1000);
        // While recording, the same record button toggles pause.
        RecorderTestEnv.findInWindows(app, R.id.float_window_record_button_id).performClick();
        RecorderTestEnv.idleUntil(() -> manager.getState() == 6);
        assertEquals(6, manager.getState());
        long beforePause = manager.getRecordedTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RecorderTestEnv.findInWindows(app, R.id.float_window_record_button_id).performClick();
        RecorderTestEnv.idleUntil(() -> manager.getState() == 5 && manager.getRecordedTime() > beforePause);
        assertEquals(5, manager.getState());
        // Worked case: resuming needs time above beforePause, reached within a few 100 ms idle
        // steps. The 5000 ms advanced while paused would push the difference past 3000 if it were
        // counted.
        assertTrue(manager.getRecordedTime() - beforePause < 3000); // the paused 5 s are not counted

        // The video button stops the recording and saves it, which fires VIDEO_CREATED.
        RecorderTestEnv.findInWindows(app, R.id.float_window_video_button_id).performClick();
        RecorderTestEnv.idleUntil(() -> created[0] != null);
        assertEquals(1, manager.getState());
        assertNotNull(created[0]);
        File video = new File(created[0]);
        // The file name must be eight digits, an underscore, six digits and .mp4, inside a folder
        // named ScreenRecorder.
        assertTrue(video.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertEquals("ScreenRecorder", video.getParentFile().getName());

        // Skips other started activities until the result screen, then checks it received the same
        // path.
        Intent result = shadowOf(app).getNextStartedActivity();
        while (!RecordResultActivity.class.getName().equals(result.getComponent().getClassName())) {
            result = shadowOf(app).getNextStartedActivity(); // e.g. the share guide of every third recording
        }
        assertEquals(created[0], result.getStringExtra("path"));
        Robolectric.buildActivity(RecordResultActivity.class, result).setup();
        // The result screen shows its content in a dialog, found through the latest dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_tv);
        assertEquals(app.getString(R.string.durec_recorder_rsl_noti_title), title.getText().toString());
    }

    @Test
    public void encoderFailureEndsTheStartWithOneErrorAndIdle() throws Exception {
        Application app = RecorderTestEnv.setUp();
        // Level 0 is the GL encoder, which gets no input surface here, so starting fails. A
        // countdown of 0 lets the failure follow consent directly.
        MediaProfiles.getInstance(app).setEncodeLevel(0);
        MediaProfiles.getInstance(app).setCountdownDuration(0);
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        DuRecorderModules.launchAppFloatWindow(app, true);
        shadowOf(Looper.getMainLooper()).idle();

        RecorderTestEnv.findInWindows(app, R.id.float_window_record_button_id).performClick();
        RecorderTestEnv.grantScreenCapture(app);
        // Waits for the first toast and the state back at 1. The real 300 ms sleep and the idle
        // let any later error toast appear, so the count check below proves exactly one.
        RecorderTestEnv.idleUntil(() -> ShadowToast.shownToastCount() > 0 && manager.getState() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.getState());
        assertFalse(manager.isRecording());
        assertEquals(1, ShadowToast.shownToastCount());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_stop_record_error), toast.getText().toString());
    }

    @Test
    public void homeCardStartsRecording() throws Exception {
        Application app = RecorderTestEnv.setUp();
        MediaProfiles.getInstance(app).setCountdownDuration(3);
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty loop consumes every activity the home screen started on its own. The next
        // started intent is then the one caused by the card.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        home.findViewById(R.id.durec_home_recorder_button).performClick();
        assertEquals(2, manager.getState());
        RecorderTestEnv.grantScreenCapture(app);
        // The test ends while counting down, before recording begins.
        RecorderTestEnv.idleUntil(() -> manager.getState() == 3);
        assertEquals(3, manager.getState()); // counting down
        controller.pause().stop().destroy(); // leaving home drops the card's listener
    }

    @Test
    public void leavingHomeAndQuittingKeepTheUsersShowTouches() throws Exception {
        Application app = RecorderTestEnv.setUp();
        // The user's own show_touches value of 1 is set first. Leaving home and quitting the app
        // must leave it unchanged.
        Settings.System.putInt(app.getContentResolver(), "show_touches", 1);
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        DuRecorderModules.quitApp(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
    }

    @Test
    public void shakeStopsTheRecording() throws Exception {
        Application app = RecorderTestEnv.setUp();
        // The option is set before recording, and the last assert checks that the shake does not
        // clear it.
        AppPreferences.getInstance(app).setOverlayStatusShown(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A registered accelerometer gives the app a sensor to listen to for shakes.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        String[] created = recordFromMenu(app, manager);
        RecorderTestEnv.idleUntil(() -> manager.getRecordedTime() >= 1000);

        // 40 m/s² on one axis is about 4 g (40 / 9.81 ≈ 4.1).
        float[] fourG = {40f, 0f, 0f};
        // The event goes to every listener registered on the sensor manager. The shake stops and
        // saves the recording, so the VIDEO_CREATED path is awaited.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, fourG).build());
        RecorderTestEnv.idleUntil(() -> created[0] != null);

        assertEquals(1, manager.getState());
        assertNotNull(created[0]);
        assertTrue(AppPreferences.getInstance(app).isOverlayStatusShown()); // a late shake keeps the option
    }
}
