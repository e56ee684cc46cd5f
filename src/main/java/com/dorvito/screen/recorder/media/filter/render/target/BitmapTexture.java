/*
 * Texture target built directly from the config's Bitmap source through
 * BufferUtils.createBitmapTexture; the output size is ignored.
 */
package com.dorvito.screen.recorder.media.filter.render.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.Size;

public class BitmapTexture extends TextureTarget<Bitmap> {
    @Override
    int[] generateTexture(Size output) {
        return new int[]{BufferUtils.createBitmapTexture(config.source)};
    }

    @Override
    public void release() {
        super.release();
    }
}
