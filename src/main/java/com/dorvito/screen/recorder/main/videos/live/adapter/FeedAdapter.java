/*
 * Renders a mixed list of TypedItem entries by handing each view type to a registered
 * AdapterDelegate. getItemViewType reads the type from the item, onCreateViewHolder asks that
 * type's delegate to inflate a holder, and onBindViewHolder gives the item's data to the same
 * delegate.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TypedItem> items;
    private LayoutInflater inflater;
    // view type -> delegate that creates and binds that type
    private static SparseArray<AdapterDelegate> delegates;
    static {
        // Built once and shared by all adapters: view type 1 uses VideoDelegate and type 3 uses
        // BannerDelegate.
        delegates = new SparseArray<>();
        delegates.put(1, new VideoDelegate());
        delegates.put(3, new BannerDelegate());
    }

    public FeedAdapter(Context context, List<TypedItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type with no registered delegate makes get return null, and the call then throws
        // NullPointerException.
        return delegates.get(viewType).createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The delegate map uses raw types, so the data is not type-checked here; an item's data
        // must match its delegate's type or binding fails with a ClassCastException.
        delegates.get(getItemViewType(position)).bindItem(holder, items.get(position).getData(), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

}
