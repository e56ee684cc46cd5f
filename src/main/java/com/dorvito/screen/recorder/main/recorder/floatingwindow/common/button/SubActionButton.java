/*
 * Builds round menu buttons from shared settings: each build makes a new clickable frame, gives it
 * its own copy of the background and layout params, and places the current content view inside it.
 * Because the content is one view object, a second build without a new setContent moves that view
 * out of the earlier button.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.common.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button of the floating menu: a background with one content view inside.
 */
public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context) {
        super(context);
        // Clickable so it takes presses and clicks even when its content doesn't.
        setClickable(true);
    }

    /**
     * Builds buttons that share a background and size; each build takes the content set last.
     */
    public static class Builder {
        private final Context context;
        private Drawable background;
        private FrameLayout.LayoutParams layoutParams;
        private View content;
        private FrameLayout.LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackgroundDrawable(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams params) {
            this.layoutParams = params;
            return this;
        }

        public Builder setContent(View content, FrameLayout.LayoutParams params) {
            this.content = content;
            this.contentParams = params;
            return this;
        }

        public SubActionButton build() {
            SubActionButton button = new SubActionButton(context);
            if (background != null) {
                Drawable.ConstantState state = background.getConstantState();
                // A fresh mutated drawable per button, so a state or tint change on one doesn't
                // show on the others; without a constant state the same drawable is shared.
                button.setBackground(state != null ? state.newDrawable().mutate() : background);
            }
            if (layoutParams != null) {
                // Copied so buttons never share one params object.
                button.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
            } else {
                button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (content != null) {
                // A view can have only one parent, so it is taken out of its old one before
                // addView.
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                // Content with no params fills the button.
                button.addView(content, contentParams != null ? contentParams
                        : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return button;
        }
    }
}
