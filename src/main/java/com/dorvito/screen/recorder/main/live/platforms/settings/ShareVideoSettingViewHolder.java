/*
 * A RecyclerView row holder for share-video settings: title, icon, summary, badge dot and divider
 * like the other rows, plus a share progress bar and a trailing arrow. It is typed for
 * SettingItem, but bind reads the share flags from a ShareVideoSettingItem, so only that subclass
 * may be bound here. Views are looked up once in the constructor and refreshed on every bind.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;

public class ShareVideoSettingViewHolder extends SettingViewHolder<SettingItem> {

    private TextView title;

    private ImageView icon;

    private View line;

    private TextView summary;

    private View dot;

    private ProgressBar shareProgressBar;
    private View arrow;

    public ShareVideoSettingViewHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.live_setting_item_title);

        icon = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);

        line = itemView.findViewById(R.id.live_setting_item_line);

        summary = (TextView) itemView.findViewById(R.id.live_setting_item_summary);

        dot = itemView.findViewById(R.id.live_setting_dot);

        shareProgressBar = (ProgressBar) itemView.findViewById(R.id.live_setting_item_share_video_pb);

        arrow = itemView.findViewById(R.id.live_setting_right_arrow);
    }

    @Override
    public void bind( SettingItem settingItem) {
        itemView.setId(settingItem.id);

        itemView.setOnClickListener(settingItem.getClickListener());

        title.setText(settingItem.title);

        dot.setVisibility( settingItem.isDotVisible() ? View.VISIBLE : View.GONE );

        icon.setImageResource(settingItem.getIconRes());

        summary.setText(settingItem.getSummary());

        line.setVisibility(settingItem.isLineVisible() ? View.VISIBLE : View.INVISIBLE);

        // The cast throws ClassCastException if a plain SettingItem reaches this holder, so
        // callers must pass a ShareVideoSettingItem.
        shareProgressBar.setVisibility(((ShareVideoSettingItem)settingItem).isShareProgressVisible() ? View.VISIBLE : View.GONE);
        arrow.setVisibility(((ShareVideoSettingItem) settingItem).isShowArrow() ? View.VISIBLE : View.GONE);
        // This must follow setOnClickListener, which makes the view clickable; applying the item's
        // flag afterwards lets a non-clickable item ignore taps.
        itemView.setClickable(settingItem.isClickable());
    }
}
