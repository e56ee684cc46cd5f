/*
 * Loads the light and regular Roboto typefaces from assets and caches each in a static field after
 * its first load. Any fontFace other than LIGHT, including unknown values, gets the regular face.
 */
package com.dorvito.screen.recorder.ui.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

    public static final int REGULAR = 2;
    public static final int LIGHT = 1;

    private static Typeface lightTypeface;
    private static Typeface regularTypeface;

    public static Typeface getTypeface(Context context, int fontFace) {
        Typeface typeface;
        switch (fontFace) {
            case LIGHT:
                // The context is needed only for the first load of each face; later calls return
                // the cached instance.
                if (lightTypeface == null)
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                typeface = lightTypeface;
                break;
            case REGULAR:
            default:
                if (regularTypeface == null)
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                typeface = regularTypeface;
                break;
        }
        return typeface;
    }

}
