/*
 * Looks up Android resources by name or id, resolving names against the context's own package and
 * turning most failures into a fallback value instead of an exception. Each name-based getter
 * first finds the id through getResourceId and then calls the matching id-based overload.
 * Styleable ids and attribute arrays are not resources, so they are read by reflection from the
 * package's R$styleable class.
 */
package com.calrevel.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.annotation.StyleableRes;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Field;

public class ResourceUtil {
    /**
     * Gives -1 only if getIdentifier throws; an unknown name makes getIdentifier return 0, which
     * the id-based getters then have to handle.
     */
    private static int getResourceId(Context context, String name, String defType) {
        int id = -1;
        try {
            id = getResources(context).getIdentifier(name, defType, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private static Resources getResources(Context context) {
        return context.getResources();
    }

    @ColorInt
    public static int getColor(Context context, @ColorRes int resId) {
        // Gives -1 when the id cannot be resolved, for example the 0 produced for an unknown name;
        // -1 is also the int value of opaque white.
        int color = -1;
        try {
            color = ContextCompat.getColor(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    @ColorInt
    public static int getColor(Context context, String name) {
        return getColor(context, getColorId(context, name));
    }

    @ColorRes
    public static int getColorId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    /**
     * Only Resources.NotFoundException is caught, giving -1; a found value comes back in pixels
     * for the current display metrics.
     */
    public static float getDimen(Context context, @DimenRes int resId) {
        float dimen = -1;
        try {
            dimen = getResources(context).getDimension(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return dimen;
    }

    public static float getDimen(Context context, String name) {
        return getDimen(context, getDimenId(context, name));
    }

    @DimenRes
    public static int getDimenId(Context context, String name) {
        return getResourceId(context, name, "dimen");
    }

    /**
     * Gives null when the drawable cannot be loaded, including for the 0 id of an unknown name.
     */
    public static Drawable getDrawable(Context context, @DrawableRes int resId) {
        Drawable drawable = null;
        try {
            drawable = ContextCompat.getDrawable(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static Drawable getDrawable(Context context, String name) {
        return getDrawable(context, getDrawableId(context, name));
    }

    @DrawableRes
    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    @IdRes
    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    @LayoutRes
    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    /**
     * Nothing is caught here, so an unknown id, including the 0 from a missing name, throws
     * Resources.NotFoundException to the caller.
     */
    public static String getString(Context context, @StringRes int resId) {
        return getResources(context).getString(resId);
    }

    public static String getString(Context context, String name) {
        return getString(context, getStringId(context, name));
    }

    @StringRes
    public static int getStringId(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    @StyleableRes
    public static int getStyleableId(Context context, String name) {
        // Styleable entries are fields of R$styleable rather than resources, so read them by reflection.
        int id = 0;
        try {
            Class res = Class.forName(context.getPackageName() + ".R$styleable");
            id = res.getField(name).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 if the class or field is missing or the field cannot be read as an int.
        return id;
    }

    /**
     * Finds the R$styleable field whose name equals styleName and resolves attributes with its int
     * array; returns null if no field matches or anything throws. The caller owns the returned
     * TypedArray and must recycle it.
     */
    public static TypedArray getTypeArray(Context context, String styleName, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray;

        try {
            Class res = Class.forName(context.getPackageName() + ".R$styleable");
            for (Field field : res.getFields()) {
                if (field.getName().equals(styleName)) {
                    int[] ids = (int[]) field.get(null);
                    // A positive defStyleAttr is applied as the default style attribute with no
                    // default style resource; otherwise only the given attrs and the theme are
                    // used.
                    if (defStyleAttr > 0) {
                        typedArray = context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0);
                    } else {
                        typedArray = context.obtainStyledAttributes(attrs, ids);
                    }
                    return typedArray;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
}
