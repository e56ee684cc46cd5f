/*
 * Shows a paged list of RevenueDetail items, optionally followed by one extra footer row whose
 * presence and kind depend on the state field. getItemCount adds one to the paged count when state
 * is not 32. getItemViewType and getRecord treat the last position as that footer: state 16
 * becomes a loading row (type 32), and state 48 becomes an add-video row (type 48). setState works
 * out whether the footer appeared, disappeared or changed kind and sends the matching RecyclerView
 * notification. Data rows take their type from RevenueDetail.getType, and onCreateViewHolder maps
 * types 16, 32, 48 and 64 to four holder classes.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.adapter;

import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.RevenueReporter;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueDetail;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionVideoActivity;
import com.dorvito.screen.recorder.utils.FormatUtils;

public class RevenueRecordAdapter extends PagedListAdapter<RevenueDetail, RevenueRecordAdapter.BaseRecordHolder> {
    private LayoutInflater inflater;
    // 32 means no footer row; 16 and 48 append a footer row after the paged items
    private int state = 32;

    public RevenueRecordAdapter(Context context) {
        super(new DiffUtil.ItemCallback<RevenueDetail>() {
            @Override
            public boolean areItemsTheSame(RevenueDetail oldItem, RevenueDetail newItem) {
                // A matching record id makes DiffUtil treat two details as the same row; equals
                // then decides whether that row is rebound.
                return oldItem.getRecordId() == newItem.getRecordId();
            }

            @Override
            public boolean areContentsTheSame(RevenueDetail oldItem, RevenueDetail newItem) {
                return oldItem.equals(newItem);
            }
        });
        inflater = LayoutInflater.from(context);
    }

    @Override
    public BaseRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRecordHolder holder;
        // Data rows normally give 16 (record) or 64 (invalid), and footers give 32 (loading) or 48
        // (add video); any other type throws here.
        if (viewType == 16) {
            View view = inflater.inflate(R.layout.durec_ytb_revenue_record_item_layout, parent, false);
            holder = new RecordHolder(view);
        } else if (viewType == 32) {
            View view = inflater.inflate(R.layout.durec_ytb_revenue_record_loading_layout, parent, false);
            holder = new LoadingRecordHolder(view);
        } else if (viewType == 48) {
            View view = inflater.inflate(R.layout.durec_ytb_revenue_record_add_video_layout, parent, false);
            holder = new AddVideoHolder(view);
        } else if (viewType == 64) {
            View view = inflater.inflate(R.layout.durec_ytb_revenue_record_invalid_layout, parent, false);
            holder = new InvalidRecordHolder(view);
        } else {
            throw new IllegalArgumentException("create view holder unknown state " + state);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseRecordHolder holder, int position) {
        // getRecord hands the footer position a synthetic record instead of reading past the end
        // of the paged list.
        holder.bind(getRecord(position));
    }

    @Override
    protected RevenueDetail getItem(int position) {
        return getRecord(position);
    }

    protected RevenueDetail getRecord(int position) {
        // The footer is the last position. For example, with 10 paged items and state 16, the
        // count is 11, position 10 is the footer, and positions 0 to 9 come from the paged list.
        boolean isFooter = hasFooter() && position >= getItemCount() - 1;
        if (isFooter) {
            // A new RevenueDetail is built on every call; only its type is set, and the footer
            // holders do not read its content.
            return createFooterRecord();
        }
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // This uses the same footer test as getRecord, so the view type and the bound record
        // always agree for the last row.
        boolean isFooter = hasFooter() && position >= getItemCount() - 1;
        if (isFooter) {
            return footerType();
        }
        RevenueDetail data = super.getItem(position);
        if (data != null) {
            return data.getType();
        }
        // A null placeholder gets the normal record row, whose bind skips null items.
        return 16;
    }

    /**
     * Compares footer presence before and after the change. Going from 32 to 16 inserts a footer,
     * going from 16 to 32 removes it, and going from 16 to 48 keeps it but changes the last row's
     * type, which calls for a rebind with a new holder. Setting the same state again sends no
     * notification.
     */
    public void setState(int stateStatus) {
        int oldState = state;
        boolean oldHasFooter = hasFooter();
        state = stateStatus;
        boolean newHasFooter = hasFooter();
        if (oldHasFooter != newHasFooter) {
            if (oldHasFooter) {
                // The index removed equals the number of paged items, which is where the footer
                // sat.
                notifyItemRemoved(super.getItemCount());
            } else {
                // The new footer goes right after the last paged item, at index
                // super.getItemCount().
                notifyItemInserted(super.getItemCount());
            }
        } else if (newHasFooter && oldState != state) {
            // getItemCount already includes the footer here, so subtracting one gives the footer's
            // position.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (hasFooter() ? 1 : 0);
    }

    private boolean hasFooter() {
        // Any value other than 32 counts as having a footer, but createFooterRecord and footerType
        // accept only 16 and 48 and throw for anything else.
        return state != 32;
    }

    private RevenueDetail createFooterRecord() {
        RevenueDetail noMoreItem = new RevenueDetail();
        // State 16 is drawn as the loading row, which is type 32.
        if (state == 16) {
            noMoreItem.setType(32);
        } else if (state == 48) {
            noMoreItem.setType(48);
        } else {
            throw new IllegalArgumentException("get item by state unknown state " + state);
        }
        return noMoreItem;
    }

    private int footerType() {
        if (state == 16) {
            return 32;
        } else if (state == 48) {
            return 48;
        }
        throw new IllegalArgumentException("get type by state unknown state " + state);
    }

    public static class BaseRecordHolder extends RecyclerView.ViewHolder {
        public BaseRecordHolder(View itemView) {
            super(itemView);
        }

        public void bind(RevenueDetail record) {

        }
    }

    public static class RecordHolder extends BaseRecordHolder {
        private Context context;
        private TextView nameView;
        private TextView viewsView;
        private TextView revenueView;

        public RecordHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            nameView = itemView.findViewById(R.id.ytb_revenue_record_item_video_name);
            viewsView = itemView.findViewById(R.id.ytb_revenue_record_item_view_number);
            revenueView = itemView.findViewById(R.id.ytb_revenue_record_item_revenue);
        }

        public void bind(RevenueDetail item) {
            if (item != null) {
                String tag = null;
                // If a video is both not visible and offline, the not-visible (cheating) tag wins
                // because it is checked first.
                if (!item.isVisible()) {
                    tag = context.getString(
                            R.string.durec_invalid_revenue_tag_string,
                            context.getString(R.string.durec_promotion_video_cheating));
                } else if (item.isOffline()) {
                    tag = context.getString(
                            R.string.durec_invalid_revenue_tag_string,
                            context.getString(R.string.durec_promotion_offline));
                }
                if (!TextUtils.isEmpty(tag)) {
                    // The tag goes before the title, separated by two spaces.
                    nameView.setText(tag + "  " + item.getTitle());
                } else {
                    nameView.setText(item.getTitle());
                }
                viewsView.setText(String.valueOf(item.getViewCount()));
                revenueView.setText(context.getResources().getString(R.string.durec_common_dollar_string,
                        FormatUtils.formatAmount(item.getAmount())));
                // A record whose revenue is not settled is also drawn grey, but gets no tag in front
                // of its name.
                if (item.isVisible() && item.isSettled() && !item.isOffline()) {
                    // All three colors are set in both branches, so recycled rows never keep an
                    // earlier row's colors.
                    nameView.setTextColor(resolveColor(context, R.color.durec_create_live_title_text_color));
                    viewsView.setTextColor(resolveColor(context, R.color.durec_create_live_title_text_color));
                    revenueView.setTextColor(resolveColor(context, R.color.durec_colorPrimary));
                } else {
                    nameView.setTextColor(resolveColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
                    viewsView.setTextColor(resolveColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
                    revenueView.setTextColor(resolveColor(context, R.color.durec_ytb_ads_invalid_revenue_record_color));
                }
            }
        }

        private int resolveColor(Context context, int colorRes) {
            // With a null context or a non-positive resource id this returns 0, which as a color
            // int is fully transparent.
            if (context != null && colorRes > 0) {
                return context.getResources().getColor(colorRes);
            }
            return 0;
        }
    }

    public static class LoadingRecordHolder extends BaseRecordHolder {
        public LoadingRecordHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RevenueDetail record) {
            // The loading row shows only its inflated layout and binds no data.
            super.bind(record);
        }
    }

    public static class InvalidRecordHolder extends BaseRecordHolder {
        TextView title;

        public InvalidRecordHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.durec_ytb_revenue_record_invalid_title);
        }

        @Override
        public void bind(RevenueDetail record) {
            super.bind(record);
            // The title is a fixed string, and the record is ignored.
            title.setText(R.string.durec_cheating_promotion_video_title);
        }
    }

    public static class AddVideoHolder extends BaseRecordHolder {
        private TextView addVideoText;
        private ImageView arrowView;

        public AddVideoHolder(View itemView) {
            super(itemView);
            addVideoText = itemView.findViewById(R.id.ytb_revenue_record_item_add_video);
            arrowView = itemView.findViewById(R.id.ytb_revenue_record_item_add_video_right_arrow);
        }

        @Override
        public void bind(RevenueDetail record) {
            super.bind(record);
            // Listeners are set again on each bind, replacing earlier ones; tapping either the
            // text or the arrow does the same thing.
            addVideoText.setOnClickListener(v -> openPromotionVideo(v.getContext()));
            arrowView.setOnClickListener(v -> openPromotionVideo(v.getContext()));
        }

        /**
         * Opens the promotion-video screen first, then reports the add-video click.
         */
        private void openPromotionVideo(Context context) {
            MyPromotionVideoActivity.start(context);
            RevenueReporter.reportAddVideoClick();
        }
    }
}
