/*
 * Shows one app recommendation inside a video card. Every constructor inflates the item layout
 * into the card. bindData fills the title, description, ad mark and icon, reports a show unless
 * the card is marked selected, and wires a tap that reports the click and opens the jump link. The
 * title field is shared by the show report and the click handler.
 */
package com.dorvito.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.scene.promotion.PromotionReport;
import com.dorvito.screen.recorder.main.scene.promotion.model.AppRecommendInfo;

public class PromotionAppRecCard extends FrameLayout {

    private View contentView;
    private String title;

    public PromotionAppRecCard(Context context) {
        super(context);
        initView(context);
    }

    public PromotionAppRecCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PromotionAppRecCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // With a non-null root, inflate attaches the layout and returns that root, so contentView
        // is this card and the whole card takes the click.
        contentView = inflate(context, R.layout.durec_receive_ad_content_pick_recyclerview_item, this);
    }

    public void bindData(String id, AppRecommendInfo info, boolean selected) {
        if (info == null) {
            return;
        }
        // Set before reportShow so the show event carries this app's title; the click handler
        // reads this field at tap time, so it reports the latest bound title.
        title = info.title;
        if (!selected) {
            reportShow();
        }
        ImageView icon = findViewById(R.id.icon_view);
        TextView titleView = findViewById(R.id.title_tv);
        TextView desView = findViewById(R.id.desc_tv);
        View adMark = findViewById(com.calrevel.R.id.notification_template_custom_big);
        titleView.setText(info.title);
        desView.setText(info.shortDesc);
        adMark.setVisibility(info.showAdMark ? VISIBLE : GONE);
        ImageLoader.with(icon.getContext())
                .load(info.icon)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(icon);
        if (info.jump != null) {
            setupClick(info.jump);
        }
    }

    private void setupClick(final ActionIntentFactory.ActionData action) {
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PromotionReport.reportAppClick(title);
                // The click is reported before this check, so taps on an app with no link URI are
                // still counted.
                if (action == null || action.dataUri == null) {
                    return;
                }
                action.handleLink("promotionAppRec");
            }
        });
    }

    private void reportShow() {
        PromotionReport.reportAppShow(title);
    }
}
