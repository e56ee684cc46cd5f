/*
 * Glide bitmap transformation that redraws the source as a square with rounded corners, or as a
 * circle when built with circleCrop true. The square's side is the source's shorter edge. A corner
 * radius given for the output size is rescaled to source pixels before drawing. equals, hashCode
 * and the disk cache key all depend on the same settings, circle mode or radius, so transforms
 * with equal settings share cache entries.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedBitmapTransform extends BitmapTransformation {

    private float radius = 0f;
    private boolean circleCrop;

    public RoundedBitmapTransform(Context context, int radius){
        this.radius = radius;
    }

    public RoundedBitmapTransform(Context context, boolean circleCrop){
        this.circleCrop = circleCrop;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        return makeRounded(pool, toTransform, outWidth, outHeight);
    }

    private Bitmap makeRounded(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        // The result keeps the source's scale, size by size, not outWidth by outHeight. The shader
        // starts at the origin, so a non-square source keeps its top-left square.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        float destSize = Math.min(outWidth, outHeight);


        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // Circle mode overwrites the radius field with half the side. equals, hashCode and the
        // cache key ignore radius in that mode, so this write does not change identity.
        if(circleCrop){
            radius = Math.max(result.getWidth(), result.getHeight()) / 2f;
        }
        // scale the radius from target size to source bitmap size
        float rad = circleCrop ? radius : radius * (size / destSize);
        // Example: a 400x300 source with a 150x100 target and radius 10 gives size 300 and
        // destSize 100. That makes rad 10 * 300 / 100 = 30 source pixels, about 10 once scaled to
        // the target.
        canvas.drawRoundRect(new RectF(0f, 0f, size, size),
                rad, rad, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((RoundedBitmapTransform.class.getName() + "_" + (circleCrop ? "circle" : radius)).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedBitmapTransform)) {
            return false;
        }
        RoundedBitmapTransform other = (RoundedBitmapTransform) o;
        // Two circle transforms are equal whatever their radius, and two square ones need equal
        // radii. A circle transform never equals a square one.
        return circleCrop ? other.circleCrop : !other.circleCrop && radius == other.radius;
    }

    @Override
    public int hashCode() {
        // Hashes circle mode as 1 and square mode by the radius bits, matching equals.
        return RoundedBitmapTransform.class.getName().hashCode() * 31 + (circleCrop ? 1 : Float.floatToIntBits(radius));
    }
}
