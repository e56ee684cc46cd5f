/*
 * Shows a video entry as a thumbnail with a short description. Tapping the content notifies the
 * handled listener and then starts the entry's jump action, if it has one. The constructor
 * inflates the layout before initViews looks up the views that bindData fills.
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

public class ItemView extends BaseExtraInfoView implements View.OnClickListener {
    private ImageView thumbView;
    private TextView descView;

    public ItemView(Context context) {
        super(context);
        setContentView(R.layout.msc_item_message);
        initViews();
    }

    private void initViews() {
        thumbView = findViewById(R.id.thumb_view);
        descView = findViewById(R.id.description);
        contentView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The listener fires before the jump, even when data or its action is missing.
        notifyHandled();
        ExtraInfoData data = extraInfoData;
        if (data != null && data.action != null && data.action.jump != null) {
            ActionData action = data.action.jump;
            action.start(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        descView.setText(data.shortDesc);
        // The thumbnail comes from imgSrc, not icon, and the same drawable covers both loading and
        // failure.
        ImageLoader.with(getContext()).load(data.imgSrc).placeholder(R.drawable.APKTOOL_DUMMY_539)
                .error(R.drawable.APKTOOL_DUMMY_539).into(thumbView);
    }
}
