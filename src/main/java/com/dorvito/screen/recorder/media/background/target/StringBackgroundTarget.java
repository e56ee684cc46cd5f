/*
 * Background target that decodes an image from its string source and uploads it as the texture.
 */
package com.dorvito.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.util.BitmapLoader;
import com.dorvito.screen.recorder.media.util.Size;

class StringBackgroundTarget extends BackgroundTarget<String> {

    @Override
    boolean render(int textureId, Size output) {
        return BufferUtils.uploadBitmap(textureId, loadBitmap(config.data, output), true);
    }

    /**
     * A null or empty string gives null. Otherwise the output's pixel count goes to decodeBitmap;
     * for example, 1280x720 passes 921600.
     */
    private Bitmap loadBitmap(String string, Size output) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        return BitmapLoader.decodeBitmap(string, output.getWidth() * output.getHeight());
    }

    @Override
    public void release() {
        super.release();
    }
}
