/*
 * Builds a long-duration toast from the app's own layout, with the given text put into the
 * layout's message view; make only prepares the toast, so the caller still has to call show on the
 * result.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;

/**
 * A long toast in the app's own toast layout (MIUI prefixes the app name to plain toasts).
 */
public class CustomToast {

    public static Toast make(CharSequence text) {
        Context context = DuRecorderApplication.getAppContext();
        // Inflated with a null parent because a toast's view has no container, so the root's
        // layout parameters are not taken from any parent.
        View layout = LayoutInflater.from(context).inflate(R.layout.durec_toast_layout, null);
        ((TextView) layout.findViewById(R.id.durec_toast_msg)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        return toast;
    }
}
