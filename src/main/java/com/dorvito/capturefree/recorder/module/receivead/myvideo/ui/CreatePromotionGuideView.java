/*
 * A guide overlay that fills a sample video card with fixed placeholder thumbnail, name, duration
 * and size text, then steps the user through it. Tapping the card's menu hides the top arrows and
 * reveals the menus view. Tapping the got-it button hides the whole overlay. Every touch that
 * reaches the overlay itself is consumed, so views beneath it get none while it is visible.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class CreatePromotionGuideView extends FrameLayout {
    private View topArrows;
    private View menusView;
    private View videoMenu;
    private TextView addAdsText;
    private View gotItButton;
    private ImageView thumbView;
    private TextView nameText;
    private TextView durationText;
    private TextView sizeText;

    public CreatePromotionGuideView(Context context) {
        super(context);
        init();
    }

    public CreatePromotionGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreatePromotionGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this. Calling it again would inflate a second copy of the layout
     * into this view and rebind the fields to whichever views findViewById returns first.
     */
    public void init() {
        inflate(getContext(), R.layout.durec_receviead_create_promotion_guide_view, this);
        thumbView = findViewById(R.id.video_thumb_view);
        thumbView.setImageResource(R.drawable.durec_guide_video_thumb);
        nameText = findViewById(R.id.durec_video_name);
        nameText.setText(R.string.durec_create_promotion_guide_name);
        durationText = findViewById(R.id.video_duration);
        durationText.setText(R.string.durec_create_promotion_guide_duration);
        sizeText = findViewById(R.id.durec_video_size);
        // The size placeholder is passed as the argument of the durec_video_size format string, so
        // it reads like a real size label.
        sizeText.setText(getResources().getString(R.string.durec_video_size, getResources().getString(R.string.durec_create_promotion_guide_size)));

        topArrows = findViewById(R.id.durec_receivead_guide_top_arrows);
        menusView = findViewById(R.id.durec_receivead_guide_menus);
        videoMenu = findViewById(R.id.durec_video_menu);
        videoMenu.setOnClickListener(v -> {
            topArrows.setVisibility(GONE);
            menusView.setVisibility(VISIBLE);
        });

        gotItButton = findViewById(R.id.durec_receivead_guide_got_it);
        gotItButton.setOnClickListener(v -> setVisibility(GONE));

        // The layout may lack this view, hence the null check. Bounds are set to the drawable's
        // minimum size because setCompoundDrawables draws with the drawable's own bounds, which
        // would otherwise be empty.
        addAdsText = findViewById(R.id.durec_menu_add_ads_layout);
        if (addAdsText != null) {
            Resources res = getResources();
            addAdsText.setTextColor(res.getColor(R.color.durec_colorPrimary));
            Drawable iconDrawable = res.getDrawable(R.drawable.durec_video_pop_promotion_press);
            iconDrawable.setBounds(new Rect(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight()));
            addAdsText.setCompoundDrawables(iconDrawable, null, null, null);
        }
    }

    /**
     * Returning true claims touches that no child handled. Children with click listeners, such as
     * the menu and got-it button, still receive their clicks first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //block the touch event
        return true;
    }
}
