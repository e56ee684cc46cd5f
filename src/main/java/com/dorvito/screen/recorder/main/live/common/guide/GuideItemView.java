/*
 * Builds one guide page from an inflated layout: a picture, a title, a description and a "next"
 * control. All three constructors lead into initViews, so the child views exist before bind or the
 * listener setter is called.
 */
package com.dorvito.screen.recorder.main.live.common.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;

public class GuideItemView extends FrameLayout {

    private ImageView image;
    private TextView title;
    private TextView desc;
    private TextView nextButton;

    public GuideItemView(Context context) {
        this(context, null);
    }

    public GuideItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates straight into this FrameLayout, so the findViewById calls below search the new
        // children.
        inflate(getContext(), R.layout.durec_live_guide_view_layout, this);
        image = (ImageView)findViewById(R.id.live_guide_image);
        title = (TextView)findViewById(R.id.live_guide_title);
        desc = (TextView)findViewById(R.id.live_guide_desc);
        nextButton = (TextView)findViewById(R.id.live_guide_next);
    }

    /**
     * srcId is a drawable resource id handed to ImageLoader; the two strings replace any text set
     * earlier.
     */
    public void bind(int srcId, String title, String desc) {
        ImageLoader.with(getContext()).load(srcId).into(image);
        this.title.setText(title);
        this.desc.setText(desc);
    }

    public void setOnNextBtnClickListener(OnClickListener listener) {
        // A null listener is ignored, so a listener set earlier stays attached.
        if (listener != null) {
            nextButton.setOnClickListener(listener);
        }
    }
}
