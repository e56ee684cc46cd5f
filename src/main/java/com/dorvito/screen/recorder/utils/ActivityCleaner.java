/*
 * Reads four private InputMethodManager fields by reflection and sets each one to null when it
 * holds a View whose context is the given activity. Views that belong to other contexts are left
 * as they are. A reflection failure skips only that one field, and the loop moves on to the next.
 */
package com.dorvito.screen.recorder.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Drops the views of a destroyed activity that the InputMethodManager still holds, so the
 * activity can be collected.
 */
public class ActivityCleaner {
    /**
     * The field names are tried one at a time; a name that doesn't exist on the running platform
     * fails only its own lookup.
     */
    private static final String[] FIELDS = {"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};

    public static void clean(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // This is an identity check: only views whose context is this exact activity
                // object are cleared, and a view built on a wrapper context is left in place.
                if (value instanceof View && ((View) value).getContext() == activity) {
                    field.set(imm, null);
                }
            } catch (Throwable ignored) {
                // the field is not in this Android version
            }
        }
    }
}
