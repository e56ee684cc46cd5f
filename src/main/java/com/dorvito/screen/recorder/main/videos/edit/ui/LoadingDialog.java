/*
 * A dialog with no title, built in code: a 64 dp progress ring above a centered message, both
 * updated through setProgress and setMessage while it shows. Touches outside are ignored, so the
 * cancel button is the user's way to close it. That button dismisses the dialog first and then
 * tells the listener.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.screen.recorder.ui.CustomDialog;

/**
 * A dialog with a progress ring and a message, and a cancel button that calls the given listener.
 */
public class LoadingDialog extends CustomDialog {
    private final CircleProgressView progressView;
    private final TextView messageView;

    public LoadingDialog(Context context, View.OnClickListener cancelListener) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // 64 density-independent pixels, converted for this screen.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        progressView = new CircleProgressView(context);
        content.addView(progressView, new LinearLayout.LayoutParams(size, size));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        content.addView(messageView);
        setView(content);
        setTitleVisible(false);
        setCanceledOnTouchOutside(false);
        setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            if (cancelListener != null) {
                // The listener is optional and receives null as its view, because no real button
                // view is passed along.
                cancelListener.onClick(null);
            }
        });
    }

    public void setProgress(int progress) {
        progressView.setProgress(progress);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }
}
