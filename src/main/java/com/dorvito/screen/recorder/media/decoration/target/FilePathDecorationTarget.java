/*
 * Decoration whose source is a file path: the image is decoded from disk at a size derived from
 * the item and viewport, then uploaded.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.util.BitmapLoader;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.Size;

import java.io.File;

public class FilePathDecorationTarget extends DecorationTarget<String> {

    @Override
    public boolean isReady() {
        // A missing item, empty path or absent file returns true after logging, without reaching
        // the base check.
        final boolean illegal = config == null || TextUtils.isEmpty(config.source) || !new File(config.source).exists();
        if(illegal){
            Logger.debug("dct", "Cannot find " + (config == null?"config":"image from path " + config.source ));
            return true;
        }
        return super.isReady();
    }

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        return BufferUtils.uploadBitmap(textureId, loadBitmap(config, viewport), true);
    }

    private Bitmap loadBitmap(TimelineItem<String> config, Size viewport) {
        float width, height;
        // Selected items store width and height as fractions of the viewport, others in pixels;
        // e.g. 0.25 of a 1080-wide viewport is 270.
        if(config.selected){
            width = config.width * viewport.getWidth();
        }else{
            width = config.width;
        }

        if (config.height > 0) {
            if(config.selected){
                height = config.height * viewport.getHeight();
            }else{
                height = config.height;
            }
        } else {
            height = width / config.aspectRatio;
        }

        int maxSize = BufferUtils.getMaxTextureSize();
        // The size argument is the smaller of width*height*4 and the viewport pixel count, e.g.
        // 270x135 gives 145800 against 2073600 for 1080x1920; both dimension bounds are the GL max
        // texture size.
        Bitmap bitmap = BitmapLoader.decodeFile(config.source, (int) Math.min(width * height * 4, viewport.getWidth() * viewport.getHeight()), maxSize, maxSize);
        if (bitmap != null) {
            Logger.debug("dct", "config size:" + width + "x" + height + " maxSize:" + maxSize + " bmp size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        return bitmap;
    }
}
