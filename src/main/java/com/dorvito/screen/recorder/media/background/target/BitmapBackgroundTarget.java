/*
 * Background target whose render uploads the configured Bitmap into the texture as it is, ignoring
 * the output size, and reports the upload result.
 */
package com.dorvito.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.Size;

class BitmapBackgroundTarget extends BackgroundTarget<Bitmap> {

    @Override
    boolean render(int textureId, Size output) {
        return BufferUtils.uploadBitmap(textureId, config.data);
    }

    @Override
    public void release() {
        super.release();
    }
}
