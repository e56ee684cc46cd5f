/*
 * A RecyclerView row holder for a ProgressSettingItem: a title, icon, badge dot and divider, plus
 * a progress bar shown while the item reports progress. Views are looked up once in the
 * constructor and refreshed from the item on every bind.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;

public class ProgressSettingViewHolder extends SettingViewHolder<ProgressSettingItem> {

    private TextView title;

    private ImageView icon;

    private View line;

    private ProgressBar progressBar;

    private View dot;

    private View arrow;

    public ProgressSettingViewHolder(View itemView) {
        super(itemView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.live_setting_item_pb);

        title = (TextView) itemView.findViewById(R.id.live_setting_item_title);

        icon = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);

        line = itemView.findViewById(R.id.live_setting_item_line);

        dot = itemView.findViewById(R.id.live_setting_dot);

        arrow = itemView.findViewById(R.id.live_setting_right_arrow);
    }

    @Override
    public void bind(ProgressSettingItem settingItem) {
        itemView.setId(settingItem.id);

        itemView.setOnClickListener(settingItem.getClickListener());

        title.setText(settingItem.title);

        dot.setVisibility( settingItem.isDotVisible() ? View.VISIBLE : View.GONE );

        icon.setImageResource(settingItem.getIconRes());

        // GONE removes the bar from the layout when no progress is shown, so the row does not
        // reserve its space.
        progressBar.setVisibility(settingItem.isProgressVisible() ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the divider's space, so rows keep one height whether the line is drawn
        // or not.
        line.setVisibility(settingItem.isLineVisible() ? View.VISIBLE : View.INVISIBLE);
    }
}
