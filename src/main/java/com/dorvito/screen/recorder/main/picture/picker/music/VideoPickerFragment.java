/*
 * Shows the device's videos in the picker grid, as a concrete form of the picker whose items,
 * adapter and empty view it fills. loadMedia asks MediaLoader for all video buckets and copies
 * them into the inherited shared items list, showing bucket 0 first. onCategorySelected switches
 * the grid to the chosen bucket.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.os.Bundle;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.util.MediaLoader;

import java.util.List;

public class VideoPickerFragment extends GridFragment implements MediaPickerFragment.OnCategorySelectedListener {

    /**
     * The Bundle must be supplied, because the inherited onCreate reads every setting from
     * getArguments().
     */
    public static VideoPickerFragment newInstance(Bundle arguments) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void loadMedia() {
        if (getActivity() == null) {
            return;
        }

        MediaLoader.loadAllMedia(getActivity(), new MediaLoader.MediaLoadCallback<VideoItem>() {
            @Override
            public void onMediaLoaded(List<Bucket<VideoItem>> videos) {
                // Buckets replace items in place, and the selection is pruned against bucket 0's
                // videos so that only still-present items stay selected.
                if (videos != null && videos.size() > 0) {
                    showEmptyView(false);
                    items.clear();
                    items.addAll(videos);
                    adapter.setFolderIndex(0);
                    retainSelected(((List) videos.get(0).getItems()));
                    adapter.notifyDataSetChanged();
                    if (loadListener != null) {
                        loadListener.onCategoriesLoaded(items);
                    }
                } else {
                    // The resources are set before showEmptyView, because they are applied only
                    // when the stub first inflates.
                    setEmptyResources(R.drawable.durec_no_video_icon, R.string.durec_no_available_video);
                    showEmptyView(true);
                    if (loadListener != null) {
                        loadListener.onCategoriesLoaded(null);
                    }
                }


            }
        });
    }

    @Override
    public void onCategorySelected(int position, Bucket bucket) {
        adapter.setFolderIndex(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "视频选择页面Fragment";
    }
}
