/*
 * A TextView that reads a font type from its XML attributes and applies the matching typeface from
 * FontLoader.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dorvito.screen.recorder.Styleables;
import com.dorvito.screen.recorder.ui.font.FontLoader;

/**
 * 使用自定义字体的TextView
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readFontAttributes(context, attrs);
    }

    private void readFontAttributes(Context context, AttributeSet attrs) {
        // Without attributes no typeface is set, so a view created in code keeps the default font
        // rather than type 2.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.StyleableAttrs.FontTextView);
        int count = a.getIndexCount();
        int fontType = 2;
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            // Attribute index 0 of the styleable holds the font type; when it is absent, fontType
            // stays at 2 and that typeface is still applied.
            if (attr == 0) {
                fontType = a.getInteger(attr, 2);
            }
        }
        a.recycle();

        Typeface typeface = FontLoader.getTypeface(context, fontType);
        setTypeface(typeface);
    }
}
