/*
 * Background target that draws a drawable resource id into a new bitmap sized to fit the output,
 * then uploads that bitmap as the texture.
 */
package com.dorvito.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.util.BitmapLoader;
import com.dorvito.screen.recorder.media.util.Size;

class ResourceBackgroundTarget extends BackgroundTarget<Integer> {

    @Override
    boolean render(int textureId, Size output) {
        return BufferUtils.uploadBitmap(textureId, createDrawableBitmap(config, output), true);
    }

    /**
     * Each axis takes the smaller of the output size and the resource size, and the drawable is
     * stretched to those bounds. For example, a 1920x1080 output with an 800x1200 resource gives
     * an 800x1080 bitmap. A new bitmap is built on every call.
     */
    private static Bitmap createDrawableBitmap(TimedItem<Integer> src, Size size) {
        Size bitFac = BitmapLoader.getResourceSize(src.data);
        int bitW = Math.min(size.getWidth(), bitFac.getWidth());
        int bitH = Math.min(size.getHeight(), bitFac.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(bitW, bitH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = MediaInitializer.getAppContext().getResources().getDrawable(src.data);
        drawable.setBounds(0, 0, bitW, bitH);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void release() {
        super.release();
    }
}
