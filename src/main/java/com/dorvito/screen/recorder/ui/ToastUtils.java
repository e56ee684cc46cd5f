/*
 * Provides static helpers that show a toast with the app's own layout. The overloads without a
 * context use the application context, the string-id overloads resolve the text first, and every
 * path ends in showToast with LENGTH_SHORT or LENGTH_LONG.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;

public class ToastUtils {
    public static void show(int stringId) {
        show(DuRecorderApplication.getAppContext(), stringId);
    }

    public static void show(String text) {
        show(DuRecorderApplication.getAppContext(), text);
    }

    public static void showLong(int stringId) {
        showLong(DuRecorderApplication.getAppContext(), stringId);
    }

    public static void showLong(String text) {
        showLong(DuRecorderApplication.getAppContext(), text);
    }

    /**
     * Same as show(String): short duration, application context.
     */
    public static void showText(String text) {
        show(text);
    }

    public static void showLongWithContext(Context context, int stringId) {
        showLong(context, stringId);
    }

    public static void show(Context context, int stringId) {
        show(context, context.getString(stringId));
    }

    public static void show(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, int stringId) {
        showLong(context, context.getString(stringId));
    }

    public static void showLong(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String text, int duration) {
        // Inflates the toast layout without a parent, so the root's layout attributes are not
        // applied, and puts the text into durec_toast_msg. A new Toast is built on every call, so
        // an earlier toast is neither reused nor cancelled.
        LayoutInflater inflater = LayoutInflater.from(context);
        //noinspection InflateParams
        View layout = inflater.inflate(R.layout.durec_toast_layout, null);
        TextView tv = layout.findViewById(R.id.durec_toast_msg);
        tv.setText(text);
        Toast mToast = new Toast(context);
        mToast.setView(layout);
        mToast.setDuration(duration);
        mToast.show();
    }
}
