/*
 * Shows a paged list of RevenueRecord items in a RecyclerView, using one of two row layouts.
 * getItemViewType asks each loaded record for its view type. onCreateViewHolder maps type 32 to
 * the invalid-record layout and every other type to the order row. onBindViewHolder passes the
 * item from getItem, which can be null for a not-yet-loaded placeholder, to the holder's bind. The
 * inflater is taken from the constructor's context and shared by all holder creations.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.adapter;

import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueRecord;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

public class OrderRecordAdapter extends PagedListAdapter<RevenueRecord, OrderRecordAdapter.BaseOrderHolder> {
    private LayoutInflater inflater;

    public OrderRecordAdapter(Context context) {
        super(new DiffUtil.ItemCallback<RevenueRecord>() {
            @Override
            public boolean areItemsTheSame(RevenueRecord oldItem, RevenueRecord newItem) {
                // DiffUtil treats two records as the same row when their record ids match, so an
                // update to a record is shown as a change of that row rather than a removal and an
                // insertion.
                return oldItem.getRecordId() == newItem.getRecordId();
            }

            @Override
            public boolean areContentsTheSame(RevenueRecord oldItem, RevenueRecord newItem) {
                // Only when equals reports a difference does the row get rebound with the new
                // record.
                return oldItem.equals(newItem);
            }
        });
        inflater = LayoutInflater.from(context);
    }

    @Override
    public BaseOrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 32 marks an invalid record
        if (viewType == 32) {
            return new InvalidRecordHolder(inflater.inflate(R.layout.durec_ytb_revenue_record_invalid_layout, parent, false));
        }
        return new OrderRecordHolder(inflater.inflate(R.layout.durec_ytb_order_record_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseOrderHolder holder, int position) {
        // For a placeholder, getItem returns null, so each holder's bind must accept null.
        holder.bind(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        RevenueRecord data = getItem(position);
        if (data != null) {
            return data.getViewType();
        }
        // Placeholders report 16, which onCreateViewHolder treats like any non-32 type and gives
        // the normal order row.
        return 16;
    }

    public static class BaseOrderHolder extends RecyclerView.ViewHolder {

        public BaseOrderHolder(View itemView) {
            super(itemView);
        }

        /**
         * Does nothing, so subclasses may call it freely; the subclasses do their own binding.
         */
        public void bind(RevenueRecord record) {

        }
    }

    public static class OrderRecordHolder extends BaseOrderHolder {
        Context context;
        TextView nameView;
        TextView dateView;
        TextView revenueView;

        public OrderRecordHolder(View itemView) {
            super(itemView);

            // The item view's context is kept for string and color lookups in bind.
            context = itemView.getContext();
            nameView = itemView.findViewById(R.id.order_record_name);
            dateView = itemView.findViewById(R.id.order_record_date);
            revenueView = itemView.findViewById(R.id.order_record_revenue);
        }

        @Override
        public void bind(RevenueRecord record) {
            super.bind(record);
            // A null placeholder returns early, so a recycled view keeps the text and colors it
            // already had.
            if (record == null) {
                return;
            }
            nameView.setText(record.getTitle());
            dateView.setText(TimeUtil.formatDateTime(record.getCreatedAt()));
            // The amount is formatted by FormatUtils and then placed into the dollar string
            // resource.
            revenueView.setText(context.getResources().getString(R.string.durec_common_dollar_string,
                    FormatUtils.formatAmount(record.getAmount())));
            // Both branches set all three colors, so a recycled view never keeps the grey of an
            // earlier invalid record.
            if (record.isValid()) {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.durec_create_live_title_text_color));
                dateView.setTextColor(ContextCompat.getColor(context, R.color.durec_create_live_title_text_color));
                revenueView.setTextColor(ContextCompat.getColor(context, R.color.durec_colorPrimary));
            } else {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
                dateView.setTextColor(ContextCompat.getColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
                revenueView.setTextColor(ContextCompat.getColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
            }
        }

    }

    public static class InvalidRecordHolder extends BaseOrderHolder {
        TextView title;

        public InvalidRecordHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.durec_ytb_revenue_record_invalid_title);
        }

        @Override
        public void bind(RevenueRecord record) {
            super.bind(record);
            // The title is a fixed string and the record itself is not read.
            title.setText(R.string.durec_orders_invalid_title);
        }
    }
}
