/*
 * Shows a function entry as an icon with a title and short description. It sets no click listener,
 * so it never calls notifyHandled and never runs the entry's action.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;

public class DialogView extends BaseExtraInfoView {
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;

    public DialogView(Context context) {
        super(context);
        setContentView(R.layout.msc_dialog_message_detail);
        initViews();
    }

    private void initViews() {
        iconView = findViewById(R.id.icon_view);
        titleView = findViewById(R.id.title_tv);
        descView = findViewById(R.id.desc_tv);
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        // Title and description come straight from the parser, where absent keys become empty
        // strings.
        titleView.setText(data.title);
        descView.setText(data.shortDesc);
        // The same drawable serves as both placeholder and error image.
        ImageLoader.with(getContext()).load(data.icon).placeholder(R.drawable.durec_emoji_smile)
                .error(R.drawable.durec_emoji_smile).into(iconView);
    }
}
