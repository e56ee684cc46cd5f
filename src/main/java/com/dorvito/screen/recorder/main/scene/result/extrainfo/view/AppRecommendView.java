/*
 * Renders an app recommendation entry with an icon, title, short description and an optional ad
 * mark, and forwards a tap on the content to the entry's jump action. The constructor inflates the
 * layout before initViews looks up the children. bindData runs later, through
 * BaseExtraInfoView.setExtraInfoData.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory.ActionData;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;

public class AppRecommendView extends BaseExtraInfoView implements View.OnClickListener {
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private View adMarkView;

    public AppRecommendView(Context context) {
        super(context);
        setContentView(R.layout.msc_activity_message_detail);
        initViews();
    }

    private void initViews() {
        iconView = findViewById(R.id.icon_view);
        titleView = findViewById(R.id.title_tv);
        descView = findViewById(R.id.desc_tv);
        adMarkView = findViewById(com.calrevel.R.id.notification_template_custom_big);
        // contentView is what setContentView's inflate returned, so taps anywhere on it reach
        // onClick.
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is told before the jump runs, so it is notified even when the entry has no
        // jump.
        notifyHandled();
        ExtraInfoData data = extraInfoData;
        if (data != null && data.action != null && data.action.jump != null) {
            ActionData action = data.action.jump;
            // The jump is run through handleLink with the tag recFinishDialog, whereas the banner
            // and item views call start with a Context.
            action.handleLink("recFinishDialog");
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        titleView.setText(data.title);
        descView.setText(data.shortDesc);
        adMarkView.setVisibility(data.showAdMark ? VISIBLE : GONE);
        // The placeholder also serves as the error image, so it shows for a failing icon URL,
        // including the empty string the parser stores when the key is absent.
        ImageLoader.with(getContext()).load(data.icon).placeholder(R.drawable.durec_local_app_placeholder)
                .error(R.drawable.durec_local_app_placeholder).into(iconView);
    }
}
