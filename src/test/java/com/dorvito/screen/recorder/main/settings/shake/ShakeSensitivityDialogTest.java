/*
 * Robolectric test of the shake-to-stop dialog opened from the settings tab. A shadow
 * accelerometer is registered so the app finds a sensor. The switch must turn the feature on and
 * update the row's summary. The seek bar is then dragged to each end, and the same 2 g
 * accelerometer event is sent each time. At one end the vibrator stays off; at the other it runs.
 * The two ends are reached through the drag helper, which feeds raw touch events so the seek bar's
 * own listener stores the value.
 */
package com.dorvito.screen.recorder.main.settings.shake;

import static com.dorvito.screen.recorder.main.settings.SettingsTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.settings.SettingsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Settings -> Shake to stop: the switch turns it on, the seek bar sets how hard a shake must be. */
@RunWith(RobolectricTestRunner.class)
public class ShakeSensitivityDialogTest {

    /**
     * Sends one press, move and release sequence to a view, so a seek bar jumps its thumb to toX
     * as a user drag would.
     */
    private static void drag(View bar, float toX) {
        long t = SystemClock.uptimeMillis();
        // The press starts at the bar's horizontal middle, and y = 1 keeps every event inside the
        // bar. All three events share one timestamp because only their positions matter here.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 1, 0));
    }

    @Test
    public void switchAndSensitivityDecideWhetherAShakeCounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor would find nothing, and the feature
        // could not listen for shakes.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SettingsTab tab = SettingsTab.open();

        tab.click("Shake to stop");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The click goes to the switch's layout rather than the switch, because that layout is the
        // view with the toggle listener.
        dialog.findViewById(R.id.shake_switch_layout).performClick();
        idle(200);
        assertTrue(AppPreferences.getInstance(app).isOverlayStatusShown());
        assertEquals(app.getString(R.string.durec_watermark_enabled),
                ((TextView) tab.row("Shake to stop").findViewById(R.id.setting_item_summary)).getText().toString());

        View bar = dialog.findViewById(R.id.shake_seekbar);
        // A reading of twice standard gravity on the z axis, about 19.6 m/s², sent unchanged in
        // both halves of the test.
        float[] twoG = {0, 0, 2 * SensorManager.GRAVITY_EARTH};
        // Dragging to x = 0 pins the bar at its minimum, which the preference stores as 0.
        drag(bar, 0);
        assertEquals(0f, AppPreferences.getInstance(app).getScreenScaleValue(), 0.01f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, twoG).build());
        // At the minimum setting this 2 g reading must not count as a shake, so no vibration
        // starts.
        assertFalse(shadowOf(vibrator).isVibrating());

        // Dragging to the bar's full width pins it at its maximum, stored as 1.
        drag(bar, bar.getWidth());
        assertEquals(1f, AppPreferences.getInstance(app).getScreenScaleValue(), 0.01f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, twoG).build());
        // The same event must now count, and the app signals that by vibrating.
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
