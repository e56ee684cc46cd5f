/*
 * Shows locally stored recordings in a RecyclerView list, each row with a thumbnail, formatted
 * duration and title. setVideos copies the given list into the adapter's own list and refreshes
 * every row. The RecyclerView then calls onCreateViewHolder and onBindViewHolder, which forward to
 * inflateViewHolder and bindHolder so other code can reuse them. Tapping a row reports its path,
 * ad set id and ad ids to the listener registered with setOnItemClickListener, and that listener
 * is looked up at tap time.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.screen.recorder.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalPromotionVideoAdapter extends RecyclerView.Adapter<LocalPromotionVideoAdapter.LocalViewHolder> {

    /**
     * Adapter-owned copy of the videos; it stays null until the first setVideos call, and
     * getItemCount treats that as an empty list.
     */
    private List<VideoInfo> videos;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    @NonNull
    @Override
    public LocalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public LocalViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is created once, from the context of the first parent, and reused for every
        // later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.durec_local_promotion_video_item_layout, parent, false);
        return new LocalViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull LocalViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(LocalViewHolder holder, int position) {
        // getItemCount reports 0 while the list is null, so this only covers direct calls to
        // bindHolder.
        if (videos == null) {
            return;
        }
        holder.bind(videos.get(position));
    }

    @Override
    public int getItemCount() {
        if (videos == null) return 0;
        return videos.size();
    }

    /**
     * Copies the caller's list rather than keeping it, so later edits to that list don't show
     * until setVideos is called again. A null argument makes addAll throw.
     */
    public void setVideos(List<VideoInfo> videos) {
        if (this.videos == null) {
            this.videos = new ArrayList<>();
        }
        this.videos.clear();
        this.videos.addAll(videos);
        // Rebinds every row, since no finer change information is tracked.
        notifyDataSetChanged();
    }

    class LocalViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView;
        private TextView durationView;
        private TextView titleView;
        private View rootView;

        public LocalViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.video_thumb);
            durationView = itemView.findViewById(R.id.video_duration);
            titleView = itemView.findViewById(R.id.video_title);
            rootView = itemView;
        }

        public void bind(VideoInfo videoInfo) {
            if (videoInfo != null) {
                titleView.setText(videoInfo.getFileTitle());
                durationView.setText(TimeUtil.formatDuration(videoInfo.getDurationMs()));
                // The creation time goes into the image cache key, so a file rewritten at the same
                // path with a new creation time gets a fresh thumbnail instead of the cached one.
                ImageLoader.with(thumbView.getContext())
                        .asBitmap()
                        .load(videoInfo.getPath())
                        .signature(new ObjectKey(String.valueOf(videoInfo.getCreateTime())))
                        .placeholder(R.drawable.durec_local_video_placeholder)
                        .error(R.drawable.durec_local_video_placeholder)
                        .into(thumbView);
                // The click handler is set again on each bind so it reports the video now shown in
                // this recycled row; listener is read when the tap happens, so one set after
                // binding still applies.
                rootView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(videoInfo.getPath(), videoInfo.getAdSetId(), videoInfo.getAdId());
                    }
                });
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String path, long adSetId, long[] adIds);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


}
