/*
 * Watches the system auto-rotate setting and reports to a callback whether it is on. start
 * registers for changes to that one setting and reports the current value at once. onChange
 * re-reads the setting on each change, and stop unregisters.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.monitor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.dorvito.screen.recorder.utils.SystemSettings;

public class RotationObserver extends ContentObserver {
    private Context context;
    private ContentResolver resolver;
    private RotationCallback callback;


    /**
     * The Handler goes to ContentObserver and decides which thread runs onChange; the Activity
     * supplies both the context and the resolver.
     */
    public RotationObserver(Handler handler, Activity context) {
        super(handler);
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public void setCallback(RotationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (null != callback) {
            // The setting is read again rather than taken from the notification, so the callback
            // always gets the current stored value.
            callback.onRotationChanged(isAutoRotateOn(context));
        }
    }

    public void start() {
        // false means only this exact URI is observed, not URIs below it.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        // The callback must be set before start, or this first report is skipped.
        if (null != callback) {
            callback.onRotationChanged(isAutoRotateOn(context));
        }

    }

    public void stop() {
        resolver.unregisterContentObserver(this);
    }


    private boolean isAutoRotateOn(Context context) {
        // Only a stored 1 counts as on; 0 is the fallback passed to SystemSettings, and it reads
        // as off.
        return (SystemSettings.getInt(context, Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    public interface RotationCallback {
        void onRotationChanged(boolean isOn);
    }
}
