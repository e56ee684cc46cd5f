/*
 * Wraps a layout holding red and white dot views inside a FrameLayout, so the small view can be
 * declared in XML or created in code; both constructors inflate the same layout.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.center;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;

public class LittleFloatingView extends FrameLayout {

    private View rootView;
    private View redDot;
    private View whiteDot;

    public LittleFloatingView(Context context) {
        super(context);
        init();
    }

    public LittleFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    private void init() {
        // Inflating without attaching and then calling addView makes the inflated root the single
        // child of this frame.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.durec_float_little_view, this, false);
        redDot = rootView.findViewById(R.id.durec_float_little_view_dot_red);
        whiteDot = rootView.findViewById(R.id.durec_float_little_view_dot_white);
        addView(rootView);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
