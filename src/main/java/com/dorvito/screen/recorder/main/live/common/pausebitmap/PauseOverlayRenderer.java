/*
 * Draws the built-in pause screen into a new bitmap of the requested size. A vertical two-color
 * gradient fills the frame, a stop-live icon scaled to a fixed share of the height is centered
 * horizontally in the upper part, and a localized message is drawn centered near the bottom. Text
 * size is scaled against a 1280-pixel-wide reference so the layout keeps its proportions across
 * resolutions. Private helpers draw the gradient and the scaled icon and round sizes.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import appstacks.message.R;

/**
 * Used for rendering the built-in live pause screen, shown over the live
 * stream while it is paused
 *
 */
public class PauseOverlayRenderer {

    /**
     * The icon is 60% of the bitmap height; the message is lifted by 15% of the height from the
     * bottom edge.
     */
    private static final float STOP_LIVE_ICON_HEIGHT_WEIGHT = 0.6f;
    private static final float STOP_LIVE_DESC_WEIGHT = 0.15f;

    private void drawGradient(Canvas canvas, float x0, float y0, float x1, float y1, int[] colors,
                              float[] positions, Rect gradientRect) {
        // Null colors or rectangle draw nothing; null positions spread the colors evenly along the
        // gradient line.
        if (colors == null || gradientRect == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        LinearGradient linearGradient = new LinearGradient(x0, y0, x1, y1, colors, positions,
                Shader.TileMode.REPEAT);
        paint.setShader(linearGradient);
        canvas.drawRect(gradientRect, paint);
    }

    private int scale(int src, float scaleRatio) {
        // Non-positive size or ratio yields 0, and the product is truncated, so scale(48, 1.5F)
        // gives 72.
        if (src <= 0 || scaleRatio <= 0.0F) {
            return 0;
        }
        return (int) (src * scaleRatio);
    }

    /**
     * Renders the built-in live pause screen at the given size.
     */
    public Bitmap render(Context ctx, int width, int height) {
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // we assume scale is same for both width and height
        final float scale = width * 1.0F / 1280;
        // Draw a vertical gradient as background
        int[] colors = new int[] {
                ctx.getResources().getColor(R.color.disabled_alpha_material_light),
                ctx.getResources().getColor(R.color.disabled_alpha_material_dark)
        };
        Rect gradientRect = new Rect(0, 0, width, height);
        // Start and end share the horizontal center, so the color changes only from top to bottom.
        drawGradient(canvas, width / 2, 0, width / 2, height, colors, null, gradientRect);

        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(),
                com.dorvito.capturefree.recorder.R.drawable.durec_livefloat_stoplive_pressed);
        // At height 720 the icon is 432 high; its width keeps the drawable's aspect ratio.
        int iconHeight = roundToInt(height * STOP_LIVE_ICON_HEIGHT_WEIGHT);
        int iconWidth = roundToInt(iconHeight * 1.0F / bmp.getHeight() * bmp.getWidth());
        // The icon sits one third of the way down the free vertical space, so at height 720 its
        // top is at 96.
        float iconTop = (height - iconHeight) * 1.0F / 3;
        float iconLeft = (width - iconWidth) * 1.0F / 2;
        drawScaledBitmap(canvas, bmp, iconWidth, iconHeight, iconLeft, iconTop, null);

        TextPaint mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        // 48 px at the 1280 reference, so a 1920-wide bitmap uses 72 px.
        mPaint.setTextSize(scale(48, scale));
        String desc = ctx.getResources()
                .getString(com.dorvito.capturefree.recorder.R.string.durec_leave_while_and_back_soon);
        // The layout spans the full width and centers each line, so long messages wrap within the
        // bitmap.
        StaticLayout mLayout = new StaticLayout(desc, mPaint, width, Layout.Alignment.ALIGN_CENTER,
                1.0F, 0.0F, false);
        // Moves the origin so the text block's vertical middle sits 15% of the height above the
        // bottom, 108 px at height 720.
        canvas.translate(width / 2 - mLayout.getWidth() / 2,
                height - mLayout.getHeight() / 2 - roundToInt(height * STOP_LIVE_DESC_WEIGHT));
        mLayout.draw(canvas);
        return bitmap;
    }

    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, int width, int height, float x,
                                  float y, Paint paint) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), null);
        // The decoded source bitmap is recycled right after this single draw, so it must not be
        // used again by the caller.
        bitmap.recycle();
    }

    private int roundToInt(float value) {
        // Adding 0.5 before truncating rounds non-negative values to the nearest integer, so 431.6
        // becomes 432.
        return (int) (value + 0.5F);
    }
}
