/*
 * Shows one banner image loaded from the entry's imgSrc. Tapping the content notifies the handled
 * listener first and then starts the entry's jump action. The layout inflation in the constructor
 * must come before initViews so that the image view can be found.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory.ActionData;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;

public class BannerView extends BaseExtraInfoView implements View.OnClickListener {
    private ImageView bannerView;

    public BannerView(Context context) {
        super(context);
        setContentView(R.layout.msc_ad_banner);
        initViews();
    }

    private void initViews() {
        bannerView = findViewById(R.id.banner_image);
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        notifyHandled();
        ExtraInfoData data = extraInfoData;
        if (data != null && data.action != null && data.action.jump != null) {
            ActionData action = data.action.jump;
            // start is given this view's context, so the jump launches from whichever context
            // built the view.
            action.start(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        // The same drawable is used as placeholder and error image, so an empty imgSrc still shows
        // it.
        ImageLoader.with(getContext()).load(data.imgSrc).placeholder(R.drawable.APKTOOL_DUMMY_539)
                .error(R.drawable.APKTOOL_DUMMY_539).into(bannerView);
    }
}
