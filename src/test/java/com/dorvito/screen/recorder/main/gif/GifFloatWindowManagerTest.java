/*
 * Drives a GIF recording through the floating windows. The toolbox row switches the GIF button on,
 * and a tap on it starts a recording once capture is granted. The record button then pauses and
 * resumes it, and a second GIF tap stops it. Each step waits on ScreenRecordManager's state, and
 * the last step checks the video path handed to the GIF screen.
 */
package com.dorvito.screen.recorder.main.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.RecorderTestEnv;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.dorvito.screen.recorder.media.MediaProfiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GIF floating button: a recording it starts, paused and resumed on the way, opens in the GIF screen. */
@RunWith(RobolectricTestRunner.class)
public class GifFloatWindowManagerTest {

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so the app is always quit before the next test
        // sets its environment up again.
        DuRecorderModules.quitApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pausedAndResumedRecordingStaysAGifRecording() throws Exception {
        Application app = RecorderTestEnv.setUp();
        MediaProfiles.getInstance(app).setEncodeLevel(2);
        // With a zero countdown, nothing stands between granting capture and the state the wait
        // below looks for.
        MediaProfiles.getInstance(app).setCountdownDuration(0);
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        RecorderTestEnv.tapToolboxRow(app, 3); // the GIF switch
        TextView gif = (TextView) RecorderTestEnv.findInWindows(app, R.id.durec_gif_float_window_button);
        gif.performClick();
        RecorderTestEnv.grantScreenCapture(app);
        RecorderTestEnv.idleUntil(() -> manager.getState() == 5);

        View record = RecorderTestEnv.findInWindows(app, R.id.float_window_record_button_id);
        record.performClick();
        // Each record tap must move the manager from state 5 to 6 and then back to 5. After that
        // round trip, the GIF button must still offer its stop label.
        RecorderTestEnv.idleUntil(() -> manager.getState() == 6);
        record.performClick();
        RecorderTestEnv.idleUntil(() -> manager.getState() == 5);
        assertEquals(app.getString(R.string.durec_gif_float_window_stop), gif.getText().toString());

        gif.performClick();
        RecorderTestEnv.idleUntil(() -> manager.getState() == 1 && !GifFloatWindowManager.isRecording());
        // getNextStartedActivity hands out started activities in order and removes each one.
        // Earlier intents are skipped until the GIF screen's intent comes up, or until the queue
        // runs dry and next is null.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !GifConvertActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(next != null && next.getStringExtra("extra_video_path").endsWith(".mp4"));
    }
}
