/*
 * Shows one promotion video. setData stores the promotion id, source and description used by every
 * report, sizes the cover to a 16:9 box across the screen, and loads the image and text. It shows
 * the nested app recommendation only when that recommendation is available, and wires cover and
 * share taps to the video's jump action. The share callback reports the chosen target together
 * with the stored jump URL.
 */
package com.dorvito.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.scene.promotion.PromotionReport;
import com.dorvito.screen.recorder.main.scene.promotion.model.AppRecommendInfo;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionVideoInfo;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class PromotionVideoCardView extends FrameLayout {

    private String shortDesc;
    private View shareView;
    private TextView shortDescView;
    private ImageView coverView;
    private PromotionAppRecCard appRecCard;
    private String promotionId;
    private int itemWidth;
    private int itemHeight;
    private String source;
    private String jumpUrl;

    public PromotionVideoCardView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        inflate(context, R.layout.durec_record_result_dialog_new_funtion, this);
        computeSize();
    }

    // Cover fills the screen width with a 16:9 ratio
    private void computeSize() {
        itemWidth = DeviceRomUtils.getScreenWidth(getContext());
        // Integer math truncates, so a 1080-pixel width gives 1080 * 9 / 16 = 607.
        itemHeight = itemWidth * 9 / 16;
    }

    /**
     * info must be non-null, since its fields are read at once; selected suppresses the show
     * report here and in the nested recommendation card.
     */
    public void setData(String id, PromotionVideoInfo info, String source, boolean selected) {
        // These fields are assigned before reportShow so the show event carries the new id, source
        // and description.
        promotionId = id;
        shortDesc = info.shortDesc;
        this.source = source;
        if (!selected) {
            reportShow();
        }
        coverView = findViewById(R.id.durec_promotion_videocard_image);
        shortDescView = findViewById(R.id.durec_promotion_videocard_shortdesc);
        appRecCard = findViewById(R.id.durec_promotion_videocard_extra);
        shareView = findViewById(R.id.durec_promotion_videocard_share);
        // The cover's size is set from computeSize on every bind, replacing the layout's own
        // dimensions.
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        coverView.setLayoutParams(params);

        ImageLoader.with(coverView.getContext())
                .load(info.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(coverView);
        shortDescView.setText(info.shortDesc);
        if (isAppRecValid(info.appRecommend)) {
            appRecCard.setVisibility(VISIBLE);
            appRecCard.bindData(promotionId, info.appRecommend, selected);
        } else {
            appRecCard.setVisibility(GONE);
        }
        // Without a jump, no click handler, share handler or jumpUrl is set up here.
        if (info.jump != null) {
            setupClick(info.jump);
            setupShare(info.name, info.jump);
            jumpUrl = info.jump.dataUri;
        }
    }

    private boolean isAppRecValid(AppRecommendInfo appRecommend) {
        return appRecommend != null &&
                appRecommend.isAvailable(DuRecorderApplication.getAppContext());

    }

    private void setupClick(final ActionIntentFactory.ActionData action) {
        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported even when no action is present; the action starts with
                // this view's context.
                PromotionReport.reportVideoClick(promotionId, source, shortDesc);
                if (action != null) {
                    action.start(getContext());
                }
            }
        });
    }

    private void setupShare(final String name, final ActionIntentFactory.ActionData action) {
        if (shareView != null) {
            shareView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is reported or shared unless name, action and link URI are all
                    // present. The shared text is the name, a space and the URI, so name "Contest"
                    // and URI "u" give "Contest u".
                    if (name == null || action == null || action.dataUri == null) {
                        return;
                    }
                    PromotionReport.reportShareIconClick(promotionId, source);
                    String shareText = name + " " + action.dataUri;
                    MediaLauncher.shareText(getContext(), shareText, new ShareDialog.ShareCallback() {

                        @Override
                        public void onShared(String shareMedia, String category, String layoutType) {
                            // jumpUrl is read when the share completes, so it holds the URI from
                            // the latest setData that had a jump.
                            PromotionReport.reportShareIcon(promotionId, source, shareMedia, jumpUrl);
                        }

                        @Override
                        public String transformPath(String originPath, String category) {
                            // Delegates path rewriting to ShareTextResolver and passes this
                            // callback along.
                            return ShareTextResolver.transformPath(this, originPath, category);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            });
        }
    }

    private void reportShow() {
        PromotionReport.reportVideoShow(promotionId, source, shortDesc);
    }

}
