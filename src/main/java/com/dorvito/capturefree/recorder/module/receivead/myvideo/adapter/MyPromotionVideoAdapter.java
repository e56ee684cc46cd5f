/*
 * Shows a paged list of the user's promotion videos, each row with a rounded thumbnail, a title
 * and a delete button. The constructor gives the paging base class an item callback that matches
 * items by id. As pages arrive, getItem supplies each position's VideoItem to
 * MyVideoViewHolder.bind. onCreateViewHolder and onBindViewHolder forward to inflateViewHolder and
 * bindHolder. Delete taps hand the whole VideoItem to the OnDeleteClickListener set through
 * setOnItemClickListener, and that listener is read at tap time.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.adapter;

import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.model.VideoItem;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;

public class MyPromotionVideoAdapter extends PagedListAdapter<VideoItem,
        MyPromotionVideoAdapter.MyVideoViewHolder> {
    /**
     * Built once in the constructor from the given context and used for every row.
     */
    private LayoutInflater inflater;
    private OnDeleteClickListener listener;

    @NonNull
    @Override
    public MyVideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MyVideoViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public MyPromotionVideoAdapter(Context context) {
        super(new DiffUtil.ItemCallback<VideoItem>() {
            @Override
            public boolean areItemsTheSame(VideoItem oldItem, VideoItem newItem) {
                // Same id means same item, so a row keeps its identity across a list update.
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(VideoItem oldItem, VideoItem newItem) {
                // VideoItem.equals compares ids, so content equality here also comes down to the
                // id.
                return oldItem.equals(newItem);
            }
        });
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnDeleteClickListener listener) {
        this.listener = listener;
    }

    public MyVideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.durec_my_promotion_video_item_layout, parent,
                false);
        return new MyVideoViewHolder(view);
    }

    public void bindHolder(MyVideoViewHolder holder, int position) {
        // getItem also tells the paged list which position was reached, which is what prompts it
        // to load further pages. It can return null for a position that is not loaded yet.
        holder.bind(getItem(position));
    }

    class MyVideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView;
        private View deleteButton;
        private TextView titleView;

        public MyVideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.video_thumb);
            deleteButton = itemView.findViewById(R.id.iv_delete);
            titleView = itemView.findViewById(R.id.video_title);
        }

        public void bind(VideoItem item) {
            // Null items, such as unloaded placeholders, are skipped.
            if (item != null) {
                String prefix = "";
                // Case is ignored, so "live" and "Live" also get the prefix; for example, title
                // "Match" becomes "#live Match".
                if (item.getType().equalsIgnoreCase("LIVE")) {
                    prefix = "#live ";
                }
                titleView.setText(prefix + item.getTitle());
                // With no thumbnail URL a null load replaces any earlier request on the image
                // view, and the placeholder is shown.
                if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
                    // Corners are rounded with radius 5 before circleCrop, and the same
                    // placeholder covers both loading and failure.
                    ImageLoader.with(thumbView.getContext())
                            .load(item.getThumbnailUrl())
                            .transform(new RoundedBitmapTransform(thumbView.getContext(), 5))
                            .circleCrop()
                            .placeholder(R.drawable.durec_local_video_placeholder)
                            .error(R.drawable.durec_local_video_placeholder)
                            .into(thumbView);
                } else {
                    ImageLoader.with(thumbView.getContext())
                            .load((String) null)
                            .transform(new RoundedBitmapTransform(thumbView.getContext(), 5))
                            .circleCrop()
                            .placeholder(R.drawable.durec_local_video_placeholder)
                            .error(R.drawable.durec_local_video_placeholder)
                            .into(thumbView);
                }
                // Set again on each bind so the button deletes the item now shown in this recycled
                // row.
                deleteButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDeleteClick(item);
                    }
                });
            }
        }
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(VideoItem videoItem);
    }
}
