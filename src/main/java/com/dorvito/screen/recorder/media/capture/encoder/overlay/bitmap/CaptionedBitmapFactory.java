/*
 * Builds one bitmap with an image file scaled to a given size at the top and an optional white
 * caption centred in a band below it.
 */
package com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dorvito.screen.recorder.utils.Logger;

public class CaptionedBitmapFactory {

    public static Bitmap createCaptionedBitmap(float bitmapWidth, float bitmapHeight, String filePath, String caption) {
        // A non-positive width or height makes both dimensions 160.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            bitmapWidth = bitmapHeight = 160;
        }
        float captionBitmapWidth = bitmapWidth;
        float textWidth = 0;
        float captionBitmapHeight = bitmapHeight;
        float captionPadding = 0;

        Paint paint = new TextPaint();
        if (!TextUtils.isEmpty(caption)) {
            // The caption band is a quarter of the image height, and the padding is a quarter of
            // that; for a 160 px image this gives a 40 px band, 10 px padding, text at most 30 px
            // tall, and a 210 px bitmap.
            float captionHeight = bitmapHeight / 4;
            captionPadding = captionHeight / 4;

            paint.setAntiAlias(true);
            paint.setColor(0xFFFFFFFF);
            Rect bounds = new Rect();
            // pick the largest text size that fits into the caption area
            for (int ts = 60; ts > 3; ts -= 3) {
                paint.setTextSize(ts);
                paint.getTextBounds(caption, 0, caption.length(), bounds);
                if (bounds.height() <= captionHeight - captionPadding) {
                    Logger.log("lgds", "final text size = " + ts);
                    break;
                }
            }

            // The 2 px slack absorbs rounding in the measured width; text wider than the image
            // widens the whole bitmap.
            textWidth = bounds.width() + 2;
            captionBitmapHeight  += captionHeight + captionPadding;
            captionBitmapWidth = Math.max(bitmapWidth, textWidth);
        }
        // Adding 0.5 before the cast rounds the float sizes to the nearest pixel.
        Bitmap bitmap = Bitmap.createBitmap((int) (captionBitmapWidth + 0.5),
                (int) (captionBitmapHeight + 0.5),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An unreadable file decodes to null, which leaves the image area transparent while the
        // caption is still drawn.
        Bitmap icon = BitmapFactory.decodeFile(filePath);
        if (icon != null) {
            float left = captionBitmapWidth / 2 - bitmapWidth / 2;
            RectF dstRect = new RectF(left, 0, left + bitmapWidth, bitmapHeight);
            canvas.drawBitmap(icon, null, dstRect, null);
        }
        if (!TextUtils.isEmpty(caption)) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Subtracting half of the font's top plus bottom places the baseline so the text box
            // is centred on the band's middle, shifted down by half the padding.
            canvas.drawText(caption,
                    captionBitmapWidth / 2 - textWidth / 2,
                    bitmapHeight + (captionBitmapHeight - bitmapHeight) / 2 + captionPadding / 2 - fontMetrics.top / 2 - fontMetrics.bottom / 2,
                    paint);
        }

        return bitmap;
    }
}
