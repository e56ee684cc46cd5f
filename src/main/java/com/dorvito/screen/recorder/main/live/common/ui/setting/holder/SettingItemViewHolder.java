/*
 * Binds one generic settings row in a RecyclerView. The constructor looks up the icon, text,
 * switch, divider, arrow and progress views once, and bind fills them from a SettingItemBuilder.
 * Every optional view is set in both its shown and hidden branch, because a recycled holder
 * otherwise keeps the previous row's state.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItemBuilder;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SettingItemViewHolder extends SettingViewHolder {

    private ImageView icon;

    private TextView title;
    private TextView subtitle;
    private TextView summary;

    private DuSwitchButton switchView;

    private View line;

    private ImageView arrow;
    private ProgressBar loading;

    public SettingItemViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.live_setting_item_title);
        subtitle = itemView.findViewById(R.id.live_setting_item_subtitle);
        summary = itemView.findViewById(R.id.live_setting_item_summary);

        icon = itemView.findViewById(R.id.live_setting_item_icon);

        switchView = itemView.findViewById(R.id.live_setting_item_switch);

        line = itemView.findViewById(R.id.live_setting_item_line);

        arrow = itemView.findViewById(R.id.live_setting_item_right_arrow);
        loading = itemView.findViewById(R.id.live_setting_item_right_loading);
    }

    @Override
    public void bind(final SettingItem input) {
        // Throws ClassCastException if the item is a SettingItem that is not a SettingItemBuilder.
        final SettingItemBuilder item = (SettingItemBuilder) input;
        title.setText(item.title);

        if (item.subtitle == null) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(item.subtitle);
        }

        if (item.summary == null) {
            summary.setVisibility(View.GONE);
        } else {
            summary.setVisibility(View.VISIBLE);
            summary.setText(item.summary);
        }

        icon.setImageResource(item.iconRes);

        if (item.hasSwitch) {
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(item.switchChecked);
            switchView.setOnCheckedChangeListener(item.checkedListener);
            switchView.setClickInterceptor(item.clickInterceptor);

            // With a switch, tapping anywhere on the row toggles the switch through performClick.
            // It then calls the item's click listener, if one is set.
            itemView.setOnClickListener(v -> {
                switchView.performClick();
                if (item.clickListener != null) {
                    item.clickListener.onClick(v);
                }
            });

        } else {
            switchView.setVisibility(View.GONE);
            // A null clickListener here replaces any listener left on the view by a previously
            // bound item.
            itemView.setOnClickListener(item.clickListener);
        }

        if (item.showArrow) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }

        if (item.showLine) {
            line.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the divider's space, so the row's layout does not
            // shift when the line is hidden.
            line.setVisibility(View.INVISIBLE);
        }

        // This runs after the click listeners are set, because setOnClickListener makes a view
        // clickable again. While loading, the row ignores taps.
        if (item.loading) {
            loading.setVisibility(View.VISIBLE);
            itemView.setClickable(false);
        } else {
            loading.setVisibility(View.GONE);
            itemView.setClickable(true);
        }
    }
}
