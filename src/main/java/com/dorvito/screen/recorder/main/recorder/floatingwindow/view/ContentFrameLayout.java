/*
 * Provides a clickable FrameLayout that draws a given background and hosts one content view,
 * created either directly or through Builder. Builder collects layout params, background and
 * content; build passes a fresh copy of the background to the constructor, which applies the
 * params and background and adds the content if present.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ContentFrameLayout extends FrameLayout {
    public static class Builder {
        private Context context;
        private LayoutParams layoutParams;
        private Drawable background;
        private View contentView;
        private LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
            // Defaults to wrapping the content and pinning the frame to the top left.
            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        }

        public Builder setLayoutParams(LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setContent(View contentView, LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        public ContentFrameLayout build() {
            // build reads the background, so setBackground must be called first; newDrawable on
            // its constant state gives each built layout its own Drawable instance sharing the
            // same image data.
            return new ContentFrameLayout(context, layoutParams, background.getConstantState().newDrawable(), contentView, contentParams);
        }
    }

    public ContentFrameLayout(Context context, LayoutParams layoutParams, Drawable background, View content, LayoutParams contentParams) {
        super(context);
        setLayoutParams(layoutParams);
        setBackgroundResource(background);
        if (content != null) {
            addContentView(content, contentParams);
        }
        setClickable(true);
    }

    public void addContentView(View view, LayoutParams layoutParams) {
        if (layoutParams == null) {
            // Without params the content is centered with 10-pixel margins on every side.
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            layoutParams.setMargins(10, 10, 10, 10);
        }
        // The content is made non-clickable so touches reach this frame, which the constructor
        // makes clickable.
        view.setClickable(false);
        addView(view, layoutParams);
    }

    public void setContentView(View view) {
        addContentView(view, null);
    }

    private void setBackgroundResource(Drawable background) {
        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }
}
