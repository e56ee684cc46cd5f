/*
 * View holder for the header row of type HEAD_ITEM; bind() leaves the inflated layout unchanged.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeadViewHolder extends RecyclerView.ViewHolder {

    public HeadViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {
    }

}
