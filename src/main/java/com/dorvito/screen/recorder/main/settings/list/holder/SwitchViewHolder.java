/*
 * Binds a SwitchSettingItem into a row with a title, optional subtitle and summary, an icon, an
 * optional switch and a divider line. When the item asks for the switch, tapping anywhere on the
 * row clicks the switch and then runs the item's own click listener. Otherwise only the item's
 * listener is attached to the row.
 */
package com.dorvito.screen.recorder.main.settings.list.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SwitchSettingItem;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SwitchViewHolder extends ItemViewHolder {

    TextView subtitleView;
    TextView summaryView;
    ImageView iconView;
    DuSwitchButton switchView;
    View lineView;
    ImageView arrowView;

    public SwitchViewHolder(View view) {
        super(view);

        subtitleView = (TextView) itemView.findViewById(R.id.setting_item_subtitle);
        summaryView = (TextView) itemView.findViewById(R.id.setting_item_summary);
        iconView = (ImageView) itemView.findViewById(R.id.setting_item_icon);
        switchView = (DuSwitchButton) itemView.findViewById(R.id.setting_item_switch);
        lineView = itemView.findViewById(R.id.setting_item_line);
        arrowView = (ImageView) itemView.findViewById(R.id.setting_item_right_arrow);
    }

    @Override
    public void bind(final SettingItem item) {
        // Throws ClassCastException for any other item type.
        final SwitchSettingItem switchSettingItem = (SwitchSettingItem) item;

        titleView.setText(switchSettingItem.title);
        // Only a null subtitle or summary hides its view; an empty string leaves it visible and
        // blank.
        if (switchSettingItem.subtitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(switchSettingItem.subtitle);
        }

        if (switchSettingItem.summary == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(switchSettingItem.summary);
        }

        iconView.setImageResource(switchSettingItem.iconRes);

        if (switchSettingItem.showSwitch) {
            switchView.setVisibility(View.VISIBLE);
            // Checked state and listeners are reassigned on each bind, so a recycled holder acts
            // on the current item only.
            switchView.setChecked(switchSettingItem.checked);
            switchView.setOnCheckedChangeListener(switchSettingItem.checkedListener);
            switchView.setClickInterceptor(switchSettingItem.clickInterceptor);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes the row tap through the switch's own click handling before the item's
                    // click listener runs.
                    switchView.performClick();
                    if (switchSettingItem.clickListener != null) {
                        switchSettingItem.clickListener.onClick(v);
                    }
                }
            });
        } else {
            switchView.setVisibility(View.GONE);
            itemView.setOnClickListener(switchSettingItem.clickListener);
        }

        // Layouts without a line view skip this. With alignTitle true, the ALIGN_LEFT rule is
        // removed, so the line's left edge is no longer tied to the title; with false, its left
        // edge lines up with setting_item_title. The rule is set on each bind because recycled
        // holders keep the previous layout params.
        if (lineView != null) {
            RelativeLayout.LayoutParams lineLp = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
            if (switchSettingItem.alignTitle) {
                lineLp.removeRule(RelativeLayout.ALIGN_LEFT);
            } else {
                lineLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.setting_item_title);
            }
        }

    }
}
