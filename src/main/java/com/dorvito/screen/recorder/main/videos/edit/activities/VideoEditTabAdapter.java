/*
 * Binds a list of tool maps to tab views in a RecyclerView: each map supplies an icon, a title and
 * an id, and an optional "new_func_id" key decides a red dot through VideoEditPrefs. Tapping a tab
 * clears that flag, rebinds the row, then forwards the id, position and view to the listener.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditPrefs;

import java.util.List;
import java.util.Map;

public class VideoEditTabAdapter extends RecyclerView.Adapter<VideoEditTabAdapter.TabViewHolder> {
    /**
     * Held by reference, not copied; a null list counts as empty.
     */
    private final List<Map<String, Object>> items;
    private OnTabItemClickListener listener;

    VideoEditTabAdapter(List<Map<String, Object>> data, OnTabItemClickListener listener) {
        items = data;
        this.listener = listener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_video_edit_tab_item, parent, false);
        return new TabViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        View redDot;
        TextView titleView;
        Map<String, Object> item;

        TabViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            redDot = itemView.findViewById(R.id.red_dot);
        }

        /**
         * Each map must hold Integer values under "icon" and "title"; a missing one fails on
         * unboxing. The dot shows when isPrompted returns true for the item's id and is hidden
         * otherwise, including when the key is absent.
         */
        void bind(Map<String, Object> item) {
            this.item = item;
            iconView.setImageResource((int) item.get("icon"));
            titleView.setText((int) item.get("title"));
            boolean red = false;
            if (item.containsKey("new_func_id")) {
                VideoEditToolList.NewFuncId id = (VideoEditToolList.NewFuncId) item.get("new_func_id");
                red = VideoEditPrefs.getInstance(DuRecorderApplication.getAppContext()).isPrompted(id);
            }
            redDot.setVisibility(red ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (item == null) {
                return;
            }
            // Read at click time so the current position is used, not the one at bind time.
            final int pos = getAdapterPosition();
            if (item.containsKey("new_func_id")) {
                VideoEditToolList.NewFuncId id = (VideoEditToolList.NewFuncId) item.get("new_func_id");
                // Clearing the flag and then calling notifyItemChanged reruns bind, so the dot
                // follows the new preference.
                VideoEditPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .clearPromptFlag(id);
                notifyItemChanged(pos);
            }
            if (listener != null) {
                // "id" must be present here as well; the position and the tapped view are passed
                // along with it.
                int itemId = (int) item.get("id");
                listener.onItemClick(itemId, pos, itemView);
            }
        }
    }

    public interface OnTabItemClickListener {
        void onItemClick(int itemId, int posOfList, View tabItemView);
    }
}
