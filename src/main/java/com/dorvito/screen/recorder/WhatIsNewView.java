/*
 * Draws one large circle filled with a three-color radial gradient and softened by an inner blur,
 * sized from the screen width. setCenterY moves the circle vertically and redraws; the activity
 * uses it to place the glow at its icon.
 */
package com.dorvito.screen.recorder;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class WhatIsNewView extends View {

    /**
     * Each color sits at the stop with the same index: the first at the center, the second at 30
     * percent of the radius, the third at the edge.
     */
    private static final int[] gradientColors = new int[]{0xEFFFD93C, 0xEFFFD030, 0xEFFF7E14};
    private static final float[] gradientStops = new float[]{0f, 0.3f, 1f};

    private int diameter;
    private float centerY;
    private Paint paint;

    public WhatIsNewView(Context context) {
        this(context, null);
    }

    public WhatIsNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * diameter holds the screen width. The gradient is centered at (width/2, width/2) with radius
     * 0.6 times the width, and CLAMP extends the edge color beyond it. Example: width 1080 gives
     * center 540 and radius 648.
     */
    public WhatIsNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        diameter = DeviceRomUtils.getScreenWidth(context);
        centerY = diameter / 2;

        RadialGradient gradient = new RadialGradient(diameter / 2, diameter / 2, diameter * 0.6f, gradientColors, gradientStops,
                Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setShader(gradient);

        BlurMaskFilter maskFilter = new BlurMaskFilter(200, BlurMaskFilter.Blur.INNER);
        paint.setMaskFilter(maskFilter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius passed is the full screen width. The shader keeps the center it was built
        // with, so a new centerY moves the outline but not the gradient.
        canvas.drawCircle(diameter / 2, centerY, diameter, paint);
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
        invalidate();
    }
}
