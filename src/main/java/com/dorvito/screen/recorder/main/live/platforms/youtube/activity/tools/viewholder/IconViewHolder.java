/*
 * Binds a ButtonBuilder to a row that holds an icon, two position buttons and an optional marker
 * dot. The builder's onBuild callback runs first, so it can change fields before they are read,
 * and the two buttons forward their clicks to the builder's primary and alternate listeners.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ButtonBuilder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ComponentBuilder;

public class IconViewHolder extends SettingViewHolder {
    private ImageView icon;
    private View broadcasterButton;
    private View viewersButton;
    private View dot;

    public IconViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.setting_item_icon);
        broadcasterButton = itemView.findViewById(R.id.screen_position_broadcaster);
        viewersButton = itemView.findViewById(R.id.screen_position_viewers);
        dot = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(ComponentBuilder builder) {
        // Any builder that is not a ButtonBuilder throws ClassCastException here.
        final ButtonBuilder buttonBuilder = (ButtonBuilder) builder;
        if (buttonBuilder.listener != null) buttonBuilder.listener.onBuild(buttonBuilder);

        // The lambdas read the listener fields at click time, so a listener set on the builder
        // after binding is still called.
        broadcasterButton.setOnClickListener(v -> {
            if (buttonBuilder.clickListener != null)
                buttonBuilder.clickListener.onClick(v);
        });
        viewersButton.setOnClickListener(v -> {
            if (buttonBuilder.altClickListener != null)
                buttonBuilder.altClickListener.onClick(v);
        });

        // A style of 0 leaves whatever image the recycled view already shows.
        if (buttonBuilder.style != 0) icon.setImageResource(buttonBuilder.style);
        // Layouts without a dot view skip this step.
        if (dot != null) {
            if (buttonBuilder.enabled) dot.setVisibility(View.VISIBLE);
            else dot.setVisibility(View.GONE);
        }
    }
}
