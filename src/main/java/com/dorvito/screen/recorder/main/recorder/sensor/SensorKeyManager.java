/*
 * All state is static and guarded by the class lock, so one accelerometer subscription serves
 * every listener in the process. register adds a listener and subscribes to the sensor on first
 * use, and unregister drops it and unsubscribes once none are left. Each reading becomes a force
 * in g and goes to onForce. onForce checks it against the threshold set by the sensitivity and
 * against the one-second gap before it calls the listeners that are recording.
 */
package com.dorvito.screen.recorder.main.recorder.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects a shake of the phone with the accelerometer and tells every registered listener that is
 * recording. Listeners are kept by key, so registering a key again replaces its listener. The
 * sensitivity (0..1, the shake setting's seek bar) lowers the force a shake needs.
 */
public class SensorKeyManager {

    public interface SensorKeyListener {
        /** Whether a shake should reach this listener now. */
        boolean isRecording();

        void onShake();

        String getKey();
    }

    /** Force, in g, that a shake needs at sensitivity 0 and at sensitivity 1. */
    private static final float MAX_THRESHOLD_G = 3.5f;
    private static final float MIN_THRESHOLD_G = 1.5f;
    /** Shakes closer together than this count once. */
    private static final long SHAKE_INTERVAL_MS = 1000;

    /**
     * Listeners are told in insertion order; putting an existing key again replaces the listener
     * but keeps its place in that order.
     */
    private static final Map<String, SensorKeyListener> listeners = new LinkedHashMap<>();
    /**
     * A value below zero means the sensitivity is not loaded yet; getSensitivity then reads it
     * from AppPreferences once and keeps it.
     */
    private static float sensitivity = -1;
    private static long lastShakeTime;
    private static boolean sensorRegistered;

    /**
     * Example: a phone lying still reads about (0, 0, 9.81), which gives a force of 1 g, below
     * even the lowest threshold of 1.5 g.
     */
    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            onForce(gForce, System.currentTimeMillis());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The sensor is subscribed only while sensorRegistered is false. If there is no sensor manager
     * or no accelerometer, the flag stays false and every later register tries again; the listener
     * is stored either way.
     */
    public static synchronized void register(SensorKeyListener listener) {
        if (listener == null) {
            return;
        }
        listeners.put(listener.getKey(), listener);
        if (!sensorRegistered) {
            SensorManager manager = getSensorManager();
            Sensor accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                manager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorRegistered = true;
            }
        }
    }

    /**
     * An unknown key is ignored. The sensor is unsubscribed only when the map is empty, so it
     * stays on for any listener that is left.
     */
    public static synchronized void unregister(String key) {
        listeners.remove(key);
        if (listeners.isEmpty() && sensorRegistered) {
            SensorManager manager = getSensorManager();
            if (manager != null) {
                manager.unregisterListener(sensorListener);
            }
            sensorRegistered = false;
        }
    }

    /**
     * @param value 0 (needs a hard shake) to 1 (a light shake is enough).
     */
    public static synchronized void setSensitivity(float value) {
        // Clamped, so 1.7 is stored as 1 and -0.2 as 0.
        sensitivity = Math.max(0f, Math.min(1f, value));
    }

    private static float getSensitivity() {
        if (sensitivity < 0) {
            sensitivity = AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getScreenScaleValue();
        }
        return sensitivity;
    }

    private static void onForce(float gForce, long now) {
        List<SensorKeyListener> targets;
        synchronized (SensorKeyManager.class) {
            // Example: sensitivity 0.5 gives 3.5 - 0.5 × 2.0 = 2.5 g.
            float threshold = MAX_THRESHOLD_G - getSensitivity() * (MAX_THRESHOLD_G - MIN_THRESHOLD_G);
            // With a shake counted at 0 ms, one at 800 ms is dropped and one at 1000 ms counts.
            // lastShakeTime is stamped even when no listener is recording.
            if (gForce < threshold || now - lastShakeTime < SHAKE_INTERVAL_MS) {
                return;
            }
            lastShakeTime = now;
            // Listeners are copied under the lock and called outside it, so onShake can register
            // or unregister without changing the map being walked.
            targets = new ArrayList<>(listeners.values());
        }
        for (SensorKeyListener listener : targets) {
            if (listener.isRecording()) {
                listener.onShake();
            }
        }
    }

    private static SensorManager getSensorManager() {
        return (SensorManager) DuRecorderApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }
}
