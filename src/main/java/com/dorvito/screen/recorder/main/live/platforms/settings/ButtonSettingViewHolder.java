/*
 * A RecyclerView row holder that shows a SettingItem as a title, icon, summary, badge dot, divider
 * line and an optional text button. The constructor finds its child views by id once, and bind
 * copies the item's current values onto them each time the row is given an item, so a reused row
 * shows only the new item's state.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;

public class ButtonSettingViewHolder extends SettingViewHolder<SettingItem> {

    private TextView title;

    private ImageView icon;

    private View line;

    private TextView summary;

    private View dot;

    private TextView button;

    private View arrow;

    public ButtonSettingViewHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.live_setting_item_title);

        icon = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);

        line = itemView.findViewById(R.id.live_setting_item_line);

        summary = (TextView) itemView.findViewById(R.id.live_setting_item_summary);

        dot = itemView.findViewById(R.id.live_setting_dot);

        button = (TextView) itemView.findViewById(R.id.live_setting_btn);

        arrow = itemView.findViewById(R.id.live_setting_right_arrow);
    }

    @Override
    public void bind(SettingItem settingItem) {
        // The row's view id becomes the item's id, so a click listener receiving this view can
        // read which item it belongs to.
        itemView.setId(settingItem.id);

        itemView.setOnClickListener(settingItem.getClickListener());

        title.setText(settingItem.title);

        // GONE takes the dot out of the layout, so the title does not leave room for it.
        dot.setVisibility( settingItem.isDotVisible() ? View.VISIBLE : View.GONE );

        icon.setImageResource(settingItem.getIconRes());

        summary.setText(settingItem.getSummary());

        // The divider uses INVISIBLE rather than GONE, so it keeps its space and the row height
        // stays the same whether or not it is drawn.
        line.setVisibility(settingItem.isLineVisible() ? View.VISIBLE : View.INVISIBLE);

        button.setVisibility(settingItem.isButtonVisible() ? View.VISIBLE : View.GONE);

        // The text is set only while the button shows; a hidden button keeps the text from
        // whatever item the row held before.
        if (settingItem.isButtonVisible()) {
            button.setText(settingItem.getButtonText());
        }
    }
}
