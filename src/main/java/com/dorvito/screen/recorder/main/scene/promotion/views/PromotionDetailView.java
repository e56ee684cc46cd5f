/*
 * Builds the header of a promotion page. setPromotion looks up the child views, loads the top
 * image through a bitmap target that sizes it to the screen width, renders the title and rules as
 * HTML with clickable links, and chooses whether the rules start open or sit behind a rules
 * button. Tapping that button reports the event and toggles the rules with a matching arrow.
 * setPromotion must run before setDividerVisible or any click, since it assigns the views those
 * methods use.
 */
package com.dorvito.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.scene.promotion.PromotionReport;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionInfo;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class PromotionDetailView extends FrameLayout implements View.OnClickListener {

    private ImageView topImage;
    private TextView titleView;
    private TextView descView;
    private ImageView arrowView;
    private View dividerView;
    private View tipView;
    private int imageWidth;
    private String promotionName;
    private String source;
    /**
     * Field initializers run after super(context), so getContext() already returns the view's
     * context when this target is created.
     */
    private SimpleTarget<Bitmap> topImageTarget = new SimpleTarget<Bitmap>(DeviceRomUtils.getScreenWidth(getContext()), Integer.MIN_VALUE) {

        // Scales the top image to the screen width while keeping its aspect ratio
        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            if (topImage != null && bitmap != null) {
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();
                if (bWidth == 0) {
                    return;
                }
                // Keeps the bitmap's aspect ratio at the screen width. For example, a 1200x600
                // bitmap on a 1080-pixel-wide screen gets a height of 1080 * 600 / 1200 = 540. A
                // zero width returns above, which avoids dividing by zero.
                int height = imageWidth * bHeight / bWidth;
                ViewGroup.LayoutParams params = topImage.getLayoutParams();
                params.height = height;
                params.width = imageWidth;
                topImage.setImageBitmap(bitmap);
            }
        }
    };

    public PromotionDetailView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        inflate(context, R.layout.durec_receive_ad_showtime_activity, this);
        // The image target reads this width when a bitmap arrives.
        imageWidth = DeviceRomUtils.getScreenWidth(context);
    }

    public void setPromotion(PromotionInfo info, String source) {
        if (info == null) {
            return;
        }
        promotionName = info.name;
        this.source = source;
        topImage = findViewById(R.id.durec_promotion_top_image);
        titleView = findViewById(R.id.durec_promotion_title);
        // LinkMovementMethod makes links inside the HTML text respond to taps.
        titleView.setMovementMethod(new LinkMovementMethod());
        descView = findViewById(R.id.durec_promotion_description);
        descView.setMovementMethod(new LinkMovementMethod());
        View rulesBtn = findViewById(R.id.durec_promotion_rules_btn);
        rulesBtn.setOnClickListener(this);
        arrowView = findViewById(R.id.durec_promotion_rules_btn_arrow);
        dividerView = findViewById(R.id.durec_promotion_divide_line);
        tipView = findViewById(R.id.durec_promotion_videos_tip);

        ImageLoader.with(topImage.getContext())
                .asBitmap()
                .load(info.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(topImageTarget);
        if (TextUtils.isEmpty(info.title)) {
            titleView.setVisibility(GONE);
        } else {
            CharSequence htmlText = toHtmlText(info.title);
            titleView.setText(htmlText);
        }
        // Expanded rules show the text directly and hide the button; collapsed rules hide the text
        // and offer the button to open it.
        if (info.rulesExpand) {
            descView.setVisibility(VISIBLE);
            rulesBtn.setVisibility(GONE);
        } else {
            descView.setVisibility(GONE);
            rulesBtn.setVisibility(VISIBLE);
        }
        // Empty rules text hides the description whatever rulesExpand says, so rulesExpand true
        // with empty text leaves both the text and the button hidden.
        if (TextUtils.isEmpty(info.rulesText)) {
            descView.setVisibility(GONE);
        } else {
            CharSequence htmlInfo = toHtmlText(info.rulesText);
            descView.setText(htmlInfo);
        }
        updateArrow(true);
    }

    /**
     * Falls back to the raw string if HTML parsing throws, so the title or rules still show as
     * plain text.
     */
    private CharSequence toHtmlText(String text) {
        try {
            return Html.fromHtml(text);
        } catch (Exception e) {
            return text;
        }
    }

    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
            tipView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
            tipView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The rules button is the only view registered with this listener. The tap is reported
        // first; then a hidden description opens with the shrink arrow, and a visible one closes
        // with the expand arrow.
        switch (v.getId()) {
            case R.id.durec_promotion_rules_btn:
                PromotionReport.reportRule(promotionName, source);
                if (descView.getVisibility() != VISIBLE) {
                    descView.setVisibility(VISIBLE);
                    updateArrow(false);
                } else {
                    descView.setVisibility(GONE);
                    updateArrow(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * true selects the expand arrow, false the shrink arrow.
     */
    private void updateArrow(boolean collapsed) {
        int arrowRes = collapsed ? R.drawable.durec_promotion_expand_arrow : R.drawable.durec_promotion_shrink_arrow;
        arrowView.setImageResource(arrowRes);
    }
}
