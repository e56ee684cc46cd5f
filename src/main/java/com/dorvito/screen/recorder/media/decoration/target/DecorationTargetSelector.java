/*
 * Picks the DecorationTarget subclass that matches the runtime type of an item's source and hands
 * it the item.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.AdFrameGrabber;
import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.BitmapPool;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.BitmapSource;
import com.dorvito.screen.recorder.media.overlay.item.source.TextParams;
import com.dorvito.screen.recorder.utils.Logger;

public class DecorationTargetSelector {


    public static DecorationTarget<?> create(TimelineItem<?> config) {
        // A null item or source is logged and yields null instead of an exception, unlike
        // setConfig.
        if(config == null || config.source == null){
            Logger.error("DecorationTargetSelector", "selectScreenDecoration config error");
            return null;
        }

        // The raw type lets one variable hold any subclass and accept the wildcard item in
        // setConfig; the instanceof match on source keeps the types consistent.
        DecorationTarget target = null;
        if (config.source instanceof Bitmap) {
            target = new BitmapDecorationTarget();
        } else if (config.source instanceof TextParams) {
            target = new TextDecorationTarget();
        } else if (config.source instanceof BitmapPool) {
            target = new TextureDecorationTarget();
        } else if (config.source instanceof String) {
            target = new FilePathDecorationTarget();
        } else if (config.source instanceof BitmapSource) {
            target = new ProviderDecorationTarget();
        } else if (config.source instanceof AdFrameGrabber) {
            target = new ViewDecorationTarget();
        }
        // A source of any other type leaves target null, so callers must handle a null result.
        if(target != null){
            target.setConfig(config);
        }

        return target;
    }
}
