/*
 * Pairs a font name with its loaded Typeface; equals compares only the typefaces, so wrappers with
 * different names are equal when their typefaces are equal or both null.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;

public class TypefaceWrapper {
    public String fontName;
    public Typeface typeface;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypefaceWrapper)) {
            return super.equals(obj);
        }
        TypefaceWrapper another = (TypefaceWrapper) obj;
        if (another == null) {
            return false;
        }
        if (typeface != null) {
            return typeface.equals(another.typeface);
        }
        return another.typeface == null;
    }
}
