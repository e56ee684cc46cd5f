/*
 * Text view that carries the shared confirm-button background selector and text colors.
 */
package com.dorvito.capturefree.recorder.base.ui.styleable;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.FontTextView;

public class ConfirmTextView extends FontTextView {

    public ConfirmTextView(Context context) {
        this(context, null);
    }

    public ConfirmTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the style applies however the view is built, and it
     * replaces any XML background or text color set by super.
     */
    public ConfirmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle();
    }

    private void applyStyle() {
        setBackgroundResource(R.drawable.durec_common_ok_btn_selector);
        setTextColor(getResources().getColorStateList(R.color.durec_common_ok_btn_text_color));
    }
}
