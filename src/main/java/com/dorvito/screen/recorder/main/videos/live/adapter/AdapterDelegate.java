/*
 * Contract for per-view-type helpers: FeedAdapter picks one by view type, then createViewHolder
 * inflates the holder and bindItem fills it with the item at a position.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface AdapterDelegate<H extends RecyclerView.ViewHolder, D> {

    void bindItem(H viewHolder, D item, int position);

    H createViewHolder(LayoutInflater inflater, ViewGroup parent);

}
