/*
 * Holds the header row view. It binds nothing because onBindViewHolder handles only message rows.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class TitleViewHolder extends RecyclerView.ViewHolder {
    public TitleViewHolder(View itemView) {
        super(itemView);
    }
}
