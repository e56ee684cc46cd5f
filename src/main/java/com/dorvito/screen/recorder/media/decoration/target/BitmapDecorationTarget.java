/*
 * Decoration whose source is a ready-made Bitmap, which is uploaded into the base class texture
 * whenever the draw stage is pending.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.Size;

class BitmapDecorationTarget extends DecorationTarget<Bitmap> {

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        return BufferUtils.uploadBitmap(textureId, config.source);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
