/*
 * Supplies a RecyclerView with a row of equal-height items: one spacer at each end and, between
 * them, one slot per thumbnail count reported by the decorator. The spacer width comes from
 * outside through setSpacerWidth and is applied at bind time, so a change rebinds the whole list.
 * Thumbnail images are left to the decorator, which receives the holder and its adapter position.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The thumbnail strip under a timeline bar. Adapter position 0 and the last one are spacers half
 * the bar wide, so time 0 and the end can reach the bar's center line; positions 1..count hold
 * thumbnails that the decorator fills.
 */
public class TimelineDecoration extends RecyclerView.Adapter<TimelineDecoration.ThumbnailHolder> {

    /**
     * The count is read on every getItemCount call, and negative counts are treated as zero.
     */
    public interface ThumbnailDecorator {
        int getThumbnailCount();

        /**
         * position is the adapter position, so the first thumbnail arrives as 1, not 0.
         */
        void onBindThumbnail(ThumbnailHolder holder, int position);
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        /**
         * Left null for spacer holders, whose item view is a plain View.
         */
        public ImageView imageView;
        /** The position this holder was last asked to show; -1 before the first bind. */
        public int position = -1;

        ThumbnailHolder(View itemView) {
            super(itemView);
            if (itemView instanceof ImageView) {
                imageView = (ImageView) itemView;
            }
        }
    }

    private static final int TYPE_SPACER = 0;
    private static final int TYPE_THUMBNAIL = 1;

    private final ThumbnailDecorator decorator;
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Zero until setSpacerWidth is called, so spacers take no width before that.
     */
    private int spacerWidth;

    public TimelineDecoration(ThumbnailDecorator decorator, int thumbnailWidth, int thumbnailHeight) {
        this.decorator = decorator;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    public void setSpacerWidth(int spacerWidth) {
        if (this.spacerWidth != spacerWidth) {
            this.spacerWidth = spacerWidth;
            notifyDataSetChanged();
        }
    }

    public int getThumbnailCount() {
        return decorator != null ? Math.max(decorator.getThumbnailCount(), 0) : 0;
    }

    /** Width of all thumbnails together, the length of the timeline in pixels. */
    public int getContentWidth() {
        return getThumbnailCount() * thumbnailWidth;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 thumbnails the count is 5, positions 0 and 4 are spacers and 1 to 3
        // are thumbnails; with none, both remaining positions are spacers.
        return position == 0 || position == getItemCount() - 1 ? TYPE_SPACER : TYPE_THUMBNAIL;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SPACER) {
            view = new View(parent.getContext());
        } else {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = imageView;
        }
        // Spacers are created at thumbnail size too; their width is replaced with spacerWidth on
        // every bind.
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbnailWidth, thumbnailHeight));
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (getItemViewType(position) == TYPE_SPACER) {
            lp.width = spacerWidth;
            holder.itemView.setLayoutParams(lp);
            return;
        }
        // Cleared so a recycled holder does not keep the previous thumbnail if the decorator does
        // not set a new one.
        holder.imageView.setImageBitmap(null);
        if (decorator != null) {
            decorator.onBindThumbnail(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return getThumbnailCount() + 2;
    }
}
