/*
 * Scales the source to params.width x params.height with filtering. For TYPE_BLUR it then blurs
 * through BitmapUtils.blur with params.level as the radius; for any other type it returns the
 * scaled image unfiltered.
 */
package com.dorvito.screen.recorder.utils.image.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvito.screen.recorder.utils.BitmapUtils;

/**
 * Image filters. Type 2 blurs with the level as its radius in pixels; other types return an
 * unchanged copy.
 */
public class FilterEngine {
    public static final int TYPE_BLUR = 2;

    /** A new bitmap of params.width x params.height holding the filtered image. */
    public static Bitmap process(Context context, Bitmap source, FilterParams params) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, params.width, params.height, true);
        if (params.type != TYPE_BLUR) {
            // createScaledBitmap can hand back the source itself when the size already matches
            // (for example 720x1280 into 720x1280); copying then keeps the result separate from
            // source.
            return scaled == source ? source.copy(Bitmap.Config.ARGB_8888, false) : scaled;
        }
        Bitmap blurred = BitmapUtils.blur(scaled, params.level);
        // Only an intermediate created here is recycled; the caller's source bitmap is left
        // intact.
        if (scaled != source) {
            scaled.recycle();
        }
        return blurred;
    }
}
