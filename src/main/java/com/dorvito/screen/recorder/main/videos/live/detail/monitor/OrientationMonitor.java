/*
 * Turns raw angles from an OrientationEventListener into the nearest multiple of 90 degrees, and
 * tells a callback only when that value changes. start must come before stop, which otherwise
 * throws.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.monitor;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationMonitor {

    private Context context;
    private OrientationEventListener listener;
    private OrientationCallback callback;

    /**
     * Last reported value: 0, 90, 180 or 270. It starts at 0, so a first reading near 0 produces
     * no callback.
     */
    private int orientation;

    public OrientationMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Each start builds and enables a new listener and replaces the stored reference; stop
        // disables only the latest one.
        listener = new OrientationEventListener(context) {

            @Override
            public void onOrientationChanged(int or) {
                if (or == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // 方向无法确定时保持之前的状态不变。
                    return;
                }

                // Rounds to the nearest quadrant and wraps 360 to 0. For 350 this gives 395/90*90
                // = 360, and 360 % 360 = 0. For 130 it gives 175/90*90 = 90.
                int nearest90 = (or + 45) / 90 * 90 % 360;
                if (nearest90 != orientation) {
                    orientation = nearest90;
                    if (null != callback) {
                        callback.onRotated(orientation);
                    }
                }
            }
        };
        listener.enable();
    }


    public void stop() {
        if (null == listener) {
            throw new IllegalStateException("You can't stop monitor when you're not start");
        }
        listener.disable();
    }

    public interface OrientationCallback {
        void onRotated(int newOrientation);
    }
}
