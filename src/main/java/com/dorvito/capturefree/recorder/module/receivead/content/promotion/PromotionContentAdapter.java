/*
 * Feeds a RecyclerView with promotion content grouped into sections, mixing header rows and item
 * rows. setData groups the content items through ContentSection.groupByType into the adapter's own
 * list and remembers the selected id. getItemViewType maps each entry to 1 for a header or 2
 * otherwise, and onCreateViewHolder picks the holder class by that type. onBindViewHolder then
 * hands each entry to the holder: headers to HeaderViewHolder, and the rest, with the selected id,
 * to PromotionItemViewHolder.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.promotion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentItem;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentSection;

import java.util.ArrayList;
import java.util.List;

public class PromotionContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private long selectedId;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter: setData clears and refills this list in place rather than keeping the
     * caller's list.
     */
    private List<ContentSection> items = new ArrayList<>();

    public void setData(List<ContentItem> items, long selectedId) {
        this.selectedId = selectedId;
        this.items.clear();
        this.items.addAll(ContentSection.groupByType(items));
        notifyDataSetChanged();
    }

    /**
     * Only changes which item shows as selected; the whole list is rebound because the old and new
     * selected rows are not tracked.
     */
    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is created from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        // 1 = section header, 2 = promotion item
        if (viewType == 1) {
            View headerView = inflater.inflate(R.layout.durec_request_vip_activity_layout, parent, false);
            return new HeaderViewHolder(headerView);
        }
        View itemView = inflater.inflate(R.layout.durec_withdrawal_history_activity, parent, false);
        return new PromotionItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (items == null) {
            return;
        }
        ContentSection item = items.get(position);
        // Dispatch goes by the holder's class, which onCreateViewHolder chose from the view type
        // of the same position.
        if (holder instanceof PromotionItemViewHolder) {
            ((PromotionItemViewHolder) holder).bindItem(item, selectedId);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindHeader(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ContentSection item = items.get(position);
        // Must agree with onCreateViewHolder: 1 builds a HeaderViewHolder, and any other value
        // builds a PromotionItemViewHolder.
        return item.isHeader() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
