/*
 * Wraps an activity's title bar view for fluent setup. of() finds the bar and its title, icon and
 * back views, and each setter returns the same instance so calls can be chained. Back clicks go to
 * a replaceable listener that defaults to a no-op.
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public final class TitleBar {

    private static final OnBackListener NO_OP_LISTENER = new OnBackListener() {
        @Override
        public void onBackPressed() {
        }
    };
    private ImageView iconView;
    private TextView titleText;
    private View titleBarView;
    /**
     * Never null, because setOnBackListener maps null to the no-op, so the click handler needs no
     * check.
     */
    private OnBackListener backListener = NO_OP_LISTENER;

    private TitleBar(View titleBarView) {
        this.titleBarView = titleBarView;
        this.titleText = (TextView) titleBarView.findViewById(R.id.durec_title);
        this.iconView = (ImageView) titleBarView.findViewById(R.id.durec_icon);
        View backButton = titleBarView.findViewById(R.id.durec_back);
        // The listener is read at click time, so calling setOnBackListener after construction
        // still takes effect.
        backButton.setOnClickListener(v -> {
            backListener.onBackPressed();
        });
    }

    /**
     * The activity's content must already contain durec_title_bar with a durec_back child.
     * Otherwise findViewById returns null and the constructor throws a NullPointerException.
     */
    public static TitleBar of(Activity activity) {
        return new TitleBar(activity.findViewById(R.id.durec_title_bar));
    }

    public TitleBar setTitle(int resId) {
        titleText.setText(resId);
        return this;
    }

    public TitleBar setOnBackListener(OnBackListener listener) {
        if (listener == null) {
            backListener = NO_OP_LISTENER;
        } else {
            backListener = listener;
        }
        return this;
    }

    public TitleBar setIcon(int iconResId, View.OnClickListener listener) {
        iconView.setImageResource(iconResId);
        iconView.setOnClickListener(listener);
        // Assigning an icon also makes it visible, and the listener handles taps on the icon
        // itself.
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    public interface OnBackListener {
        void onBackPressed();
    }
}
