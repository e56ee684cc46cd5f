/*
 * Decoration fed by a BitmapPool: each draw takes a filled bitmap, uploads it and gives it back to
 * the pool.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.BitmapPool;
import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.Size;

public class TextureDecorationTarget extends DecorationTarget<BitmapPool> {

    private Bitmap bitmap;

    @Override
    public boolean isReady() {
        boolean isClose = config.source.isClosed();

        return isClose;
    }

    @Override
    boolean isDrawPending() {
        // Replaces the draw flag with availability: draw is pending whenever the pool has a
        // returned bitmap, which is held here until drawTexture uses it.
        bitmap = config.source.takeFromReturned();
        return bitmap != null;
    }

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        boolean drawResult = BufferUtils.uploadBitmap(textureId, bitmap);
        config.source.addToPool(bitmap);
        bitmap = null;

        return drawResult;
    }
}
