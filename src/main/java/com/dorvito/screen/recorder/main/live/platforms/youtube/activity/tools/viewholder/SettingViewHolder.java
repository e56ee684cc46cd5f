/*
 * Base RecyclerView holder for live-tool setting rows; each subclass casts the ComponentBuilder it
 * receives in bind and applies its fields to its views.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ComponentBuilder;

public abstract class SettingViewHolder extends RecyclerView.ViewHolder {

    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ComponentBuilder builder);
}
