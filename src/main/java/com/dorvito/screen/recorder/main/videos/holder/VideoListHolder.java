/*
 * Shows the header row of the video list, whose label gives the video count for the current sort
 * mode, and a drop-down that lists every PagingWindow. setVideos stores the window list and looks
 * up the window whose offset equals the sort mode from the VideoListAdapter. Clicking the header
 * builds the ListPopupWindow on first use and toggles it. Picking a row passes that window's
 * offset to the SortListener as the new sort mode, closes the popup and reports the choice. The
 * divider is visible only while the popup is open.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.loader.PagingWindow;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.utils.TimeUtil;

import java.util.ArrayList;

public class VideoListHolder extends RecyclerView.ViewHolder {
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private TextView dirName;
    private View divider;
    
    /**
     * Created by showPopup on the first header click and reused after that, together with adapter.
     */
    private ListPopupWindow popup;
    private VideoAdapter adapter;
    private VideoListAdapter modeProvider;
    private VideoListAdapter.SortListener listener;
    
    /**
     * Each PagingWindow stands for one sort mode: offset is the mode (0, 1 or 2 in formatCount)
     * and limit is its video count. The header label and the popup rows both read this field
     * directly, so a list replaced through setVideos shows up on the next open.
     */
    private ArrayList<PagingWindow> videos;
    
    public VideoListHolder(View itemView, VideoListAdapter modeProvider, ArrayList<PagingWindow> videos) {
        super(itemView);
        context = itemView.getContext();
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        
        this.modeProvider = modeProvider;
        this.videos = videos;
        
        View selectDir = itemView.findViewById(R.id.durec_list_select_dir);
        dirName = (TextView) itemView.findViewById(R.id.durec_list_select_dir_name);
        divider = itemView.findViewById(R.id.durec_list_divider);
        // Hidden while the popup is closed; the click handler raises it to 1 on show and the
        // dismiss listener sets it back to 0.
        divider.setAlpha(0);
        
        selectDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup on first use or refreshes its rows, so popup is set up before
                // the isShowing check below.
                showPopup();
                
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.show();
                    divider.setAlpha(1);
                }
            }
        });
    }
    
    /**
     * Takes the first window whose offset matches the current sort mode and shows its limit; if no
     * window matches, the count stays 0. For example, mode 1 with windows (0, 5) and (1, 3) gives
     * a count of 3 and the plural original-video text.
     */
    public void setVideos(ArrayList<PagingWindow> videos) {
        this.videos = videos;
        
        int count = 0;
        for (PagingWindow h : this.videos) {
            if (h.offset == modeProvider.getSortMode()) {
                count = h.limit;
                break;
            }
        }
        dirName.setText(formatCount(modeProvider.getSortMode(), count));
    }
    
    /**
     * Picks one string family per mode, and the singular form for any count up to 1, so a count of
     * 0 also uses the singular text; a mode other than 0, 1 or 2 gives an empty string.
     */
    private String formatCount(int offset, int count) {
        String text = "";
        String sCount = TimeUtil.formatNumber(count, appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);
        if (offset == 0) { // all videos
            if (count <= 1)
                text = resources.getString(R.string.durec_video_list_count, sCount);
            else
                text = resources.getString(R.string.durec_video_list_counts, sCount);
        } else if (offset == 1) { // original videos
            if (count <= 1)
                text = resources.getString(R.string.durec_video_list_origin_count, sCount);
            else
                text = resources.getString(R.string.durec_video_list_origin_counts, sCount);
        } else if (offset == 2) { // edited videos
            if (count <= 1)
                text = resources.getString(R.string.durec_video_list_edit_count, sCount);
            else
                text = resources.getString(R.string.durec_video_list_edit_counts, sCount);
        }
        return text;
    }
    
    private void showPopup() {
        // With no data there is nothing to list, so no popup is built.
        if (videos == null) return;
        
        if (popup == null) {
            adapter = new VideoAdapter();
            popup = new ListPopupWindow(context);
            popup.setWidth(ListPopupWindow.MATCH_PARENT);
            // Anchored to the divider, so the list drops down directly below the header.
            popup.setAnchorView(divider);
            popup.setAdapter(adapter);
            popup.setModal(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setDropDownGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (videos != null) {
                        // Rows map one to one onto videos, so the clicked position indexes the
                        // same window that the row was bound from.
                        PagingWindow h = videos.get(position);
                        int sortMode = h.offset;
                        if (listener != null)
                            listener.onSortSelected(sortMode);
                        // Dismissing also fires the dismiss listener, which hides the divider
                        // again.
                        popup.dismiss();
                        
                        trackClick(sortMode);
                    }
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    divider.setAlpha(0);
                }
            });
        } else {
            // On a later open the rows are rebuilt, because setVideos may have replaced videos
            // since the last open.
            adapter.notifyDataSetChanged();
        }
    }
    
    public void setListener(VideoListAdapter.SortListener listener) {
        this.listener = listener;
    }
    
    /**
     * Sends one event for each known mode; any other mode reports nothing.
     */
    private void trackClick(int sortMode) {
        if (sortMode == 0) {
            LocalReporter.reportEvent("allvid_click");
        } else if (sortMode == 1) {
            LocalReporter.reportEvent("originalvid_click");
        } else if (sortMode == 2) {
            LocalReporter.reportEvent("editedvid_click");
        }
    }
    
    private class VideoAdapter extends BaseAdapter {
    
        @Override
        public Object getItem(int position) {
            return getVideo(position);
        }
    
        @Override
        public int getCount() {
            // Reads the holder's current list on every call, which is why notifyDataSetChanged is
            // enough to pick up new data.
            return videos.size();
        }
    
        public PagingWindow getVideo(int position) {
            return videos.get(position);
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ItemHolder holder;
            // A recycled row view carries its ItemHolder in the tag, so the lookup by id happens
            // only when a row is first inflated.
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                holder = new ItemHolder(contentView);
                contentView.setTag(holder);
            } else {
                holder = (ItemHolder) contentView.getTag();
            }
            // set data
            holder.bind(videos.get(position));
            return contentView;
        }
        
        private class ItemHolder {
            
            TextView countView;
    
            ItemHolder(View itemView) {
                countView = (TextView) itemView.findViewById(R.id.durec_head_item_count);
            }
    
            void bind(PagingWindow h) {
                // Uses the same wording as the header, so each row reads like the label that
                // selecting it would show.
                countView.setText(formatCount(h.offset, h.limit));
            }
        }
    }
    
}
