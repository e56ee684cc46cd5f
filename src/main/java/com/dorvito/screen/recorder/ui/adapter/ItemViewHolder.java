/*
 * RecyclerView holder that drives a delegate. The constructor inflates the delegate's layout,
 * marks the row clickable, hands the view to onViewCreated and then calls onAttached, so the
 * delegate already has its views when onAttached runs.
 */
package com.dorvito.screen.recorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    protected ItemDelegate<Object> delegate;

    public ItemViewHolder(Context context, ViewGroup container, ItemDelegate<Object> delegate) {
        // attachToRoot is false because RecyclerView adds item views to the container itself.
        super(LayoutInflater.from(context).inflate(delegate.getLayoutId(), container, false));
        this.itemView.setClickable(true);
        this.delegate = delegate;
        this.delegate.onViewCreated(this.itemView);
        this.delegate.onAttached();
    }

    public ItemDelegate<Object> getDelegate() {
        return delegate;
    }

}
