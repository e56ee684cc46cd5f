/*
 * Builds the closing guide page from an inflated layout: a title, a description and a "start"
 * control, with an icon and an arrow also looked up. Unlike the item page it loads no picture;
 * callers set only the two texts and the click listener.
 */
package com.dorvito.screen.recorder.main.live.common.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class GuideStepView extends FrameLayout {

    private TextView title;
    private TextView desc;
    private TextView startButton;

    private ImageView icon, arrow;

    public GuideStepView(Context context) {
        this(context, null);
    }

    public GuideStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating into this view first lets the findViewById calls below reach the new children.
        inflate(getContext(), R.layout.durec_promotion_step_dialog_item, this);
        title = (TextView)findViewById(R.id.live_guide_title);
        desc = (TextView)findViewById(R.id.live_guide_desc);
        startButton = (TextView)findViewById(R.id.live_guide_start);
        icon = (ImageView)findViewById(R.id.live_guide_icon);
        arrow = (ImageView)findViewById(R.id.live_guide_arrow);
    }

    public void setContent(String title, String desc) {
        this.title.setText(title);
        this.desc.setText(desc);
    }

    public void setOnStartBtnClickListener(OnClickListener listener) {
        // Null is ignored, keeping any listener already set.
        if (listener != null) {
            startButton.setOnClickListener(listener);
        }
    }
}
