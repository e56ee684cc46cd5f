/*
 * Public, unvalidated text style settings: the string, size, color, an optional shadow with
 * radius, a typeface and a fitRatio flag.
 */
package com.dorvito.screen.recorder.media.overlay.item.source;

import android.graphics.Typeface;

public class TextParams {
    public String text;
    public float size;
    public int color;

    public boolean hasShadow;
    public float shadowRadius;

    public Typeface typeface;

    public boolean fitRatio;

    @Override
    public String toString() {
        // Prints a one-line summary that leaves out the typeface and labels fitRatio as ratio.
        StringBuilder sb = new StringBuilder();
        sb.append("Text(");
        sb.append(text);
        sb.append(" size:").append(size);
        sb.append(" color:").append(color);
        sb.append(" hasShadow:").append(hasShadow);
        sb.append(" shadowRadius:").append(shadowRadius);
        sb.append(" ratio:").append(fitRatio);
        sb.append(")");
        return sb.toString();
    }
}
