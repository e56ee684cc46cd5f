/*
 * Picks the background target class from the runtime type of the config's data and hands that
 * target the config.
 */
package com.dorvito.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.utils.Logger;

public class BackgroundTargetSelector {

    /**
     * Bitmap, Integer and String data each map to their own target. A null config or null data
     * logs an error and returns null; any other data type returns null without logging.
     */
    public static BackgroundTarget<?> select(TimedItem<?> config) {
        if (config == null || config.data == null) {
            Logger.error("BackgroundTargetSelector", "selectBackground config error");
            return null;
        }
        BackgroundTarget target = null;
        if (config.data instanceof Bitmap) {
            target = new BitmapBackgroundTarget();
        } else if (config.data instanceof Integer) {
            target = new ResourceBackgroundTarget();
        } else if (config.data instanceof String) {
            target = new StringBackgroundTarget();
        }
        if (target != null) {
            target.setConfig(config);
        }
        return target;
    }
}
