/*
 * Fills a setting row from a SwitchBuilder: title, optional subtitle and summary, icon, switch and
 * marker dot. The builder's onBuild callback runs first so it can change fields. checkedByDefault
 * then decides whether the row shows the switch, and so whether a click on the row toggles the
 * switch or goes straight to the builder's click listener.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ComponentBuilder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.SwitchBuilder;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SwitchViewHolder extends SettingViewHolder {
    private TextView title;
    private TextView subtitle;
    private TextView summary;
    private ImageView icon;
    private DuSwitchButton switchButton;
    private ImageView arrow;
    private View dot;

    public SwitchViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.setting_item_title);
        subtitle = (TextView) itemView.findViewById(R.id.setting_item_subtitle);
        summary = (TextView) itemView.findViewById(R.id.setting_item_summary);
        icon = (ImageView) itemView.findViewById(R.id.setting_item_icon);
        switchButton = (DuSwitchButton) itemView.findViewById(R.id.setting_item_switch);
        arrow = (ImageView) itemView.findViewById(R.id.setting_item_right_arrow);
        dot = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(ComponentBuilder builder) {
        // Any other builder type throws ClassCastException.
        final SwitchBuilder switchBuilder = (SwitchBuilder) builder;
        if (switchBuilder.listener != null) switchBuilder.listener.onBuild(switchBuilder);

        title.setText(switchBuilder.label);
        // A null text or description hides its view, so a recycled row does not keep showing the
        // previous item's text.
        if (switchBuilder.text == null) subtitle.setVisibility(View.GONE);
        else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(switchBuilder.text);
        }

        if (switchBuilder.description == null) summary.setVisibility(View.GONE);
        else {
            summary.setVisibility(View.VISIBLE);
            summary.setText(switchBuilder.description);
        }

        // Only a positive resource id changes the icon; 0 leaves the image the view already has.
        if (icon != null && switchBuilder.textRes > 0) icon.setImageResource(switchBuilder.textRes);
        if (switchBuilder.checkedByDefault) {
            switchButton.setVisibility(View.VISIBLE);
            // The checked state comes from interactive and is applied before this builder's
            // listener is attached, so binding cannot trigger that listener.
            switchButton.setChecked(switchBuilder.interactive);
            switchButton.setOnCheckedChangeListener(switchBuilder.checkedListener);
            switchButton.setClickInterceptor(switchBuilder.clickInterceptor);
            // A tap anywhere in the row clicks the switch, then calls the click listener if one is
            // set.
            itemView.setOnClickListener(v -> {
                switchButton.performClick();
                if (switchBuilder.clickListener != null) switchBuilder.clickListener.onClick(v);
            });
        } else {
            switchButton.setVisibility(View.GONE);
            // With the switch hidden, a row click goes straight to the builder's listener and
            // nothing is toggled.
            if (switchBuilder.clickListener == null) itemView.setClickable(false);
            else {
                itemView.setOnClickListener(switchBuilder.clickListener);
            }
        }
        if (dot != null) {
            if (switchBuilder.bold) {
                dot.setVisibility(View.VISIBLE);
            } else {
                dot.setVisibility(View.GONE);
            }
        }
    }
}
