/*
 * Decoration fed by an AdFrameGrabber, grabbing and uploading a fresh frame on every
 * drawDecoration pass once the texture exists.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.AdFrameGrabber;
import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.Size;

public class ViewDecorationTarget extends DecorationTarget<AdFrameGrabber> {

    @Override
    public boolean isReady() {
        if(config == null || config.source == null){
            return true;
        }
        // Uses the timestamp set through setTimestamp.
        return config.source.shouldSkipFrame(timestamp);
    }

    @Override
    boolean isDrawPending() {

        // Always pending, so the draw flag never stops repeated uploads.
        return true;
    }

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        Bitmap bitmap = config.source.grabFrame();
        return BufferUtils.uploadBitmap(textureId, bitmap, true);
    }

    @Override
    public void reset() {
        super.reset();
        // Also releases the grabber after the texture is freed.
        if (config != null && config.source != null) {
            config.source.release();
        }
    }
}
