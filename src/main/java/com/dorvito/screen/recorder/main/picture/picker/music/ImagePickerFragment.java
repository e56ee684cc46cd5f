/*
 * Image page of the media picker. It loads image buckets, shows the chosen bucket in a grid, and
 * lets the grid header launch a camera capture whose photo is added to the first bucket. loadMedia
 * fills the shared items list and reports the buckets to loadListener, while onCategorySelected
 * only changes which bucket the adapter shows. The capture helper's state is saved and restored
 * with the fragment so a capture result can still be handled after recreation.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.util.CaptureHelper;
import com.dorvito.screen.recorder.main.picture.picker.util.MediaLoader;

import java.io.IOException;
import java.util.List;

public class ImagePickerFragment extends GridFragment<ImageItem> implements View.OnClickListener, MediaPickerFragment.OnCategorySelectedListener {
    private CaptureHelper captureHelper;

    public static ImagePickerFragment newInstance(Bundle args) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captureHelper = new CaptureHelper(getContext());
        adapter.setHeaderClickListener(new ImageGridAdapter.OnHeaderClickListener() {
            @Override
            public void onHeaderClick() {
                // Request code 1 links this launch to the check in onActivityResult. If building
                // the intent throws IOException, nothing is started and the click has no effect.
                try {
                    Intent intent = captureHelper.createIntent();
                    startActivityForResult(intent, 1);
                } catch (IOException e) {
                }
            }
        });
    }

    @Override
    public void loadMedia() {
        // SHOW_GIF is passed straight to the loader, and a missing key reads as false.
        boolean showGif = getArguments().getBoolean("SHOW_GIF");
        // Loading needs an attached activity; without one the call does nothing and the current
        // list stays as it was.
        if (getActivity() != null) {
            MediaLoader.loadImages(getActivity(), showGif, new MediaLoader.MediaLoadCallback<MediaItem>() {
                @Override
                public void onMediaLoaded(List<Bucket<MediaItem>> result) {
                    if (result != null && result.size() > 0) {
                        showEmptyView(false);
                        // The old buckets are replaced, not merged. The adapter is pointed back at
                        // the first bucket, and that bucket's items are handed to retainSelected.
                        items.clear();
                        items.addAll(result);
                        adapter.setFolderIndex(0);
                        retainSelected(result.get(0).getItems());
                        adapter.notifyDataSetChanged();
                        if (loadListener != null) {
                            loadListener.onCategoriesLoaded(result);
                        }
                    } else {
                        // A null or empty result shows the empty view and reports null to the
                        // listener rather than an empty list.
                        setEmptyResources(R.drawable.durec_no_screenshots, R.string.durec_no_available_img);
                        showEmptyView(true);
                        if (loadListener != null) {
                            loadListener.onCategoriesLoaded(null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // finishCapture runs before the path is read. When no buckets are loaded yet, the
            // capture is finished but nothing is added to the grid.
            captureHelper.finishCapture();
            if (items.size() > 0) {
                // Insert the newly captured photo at the top of the first bucket
                String capturePath = captureHelper.getCapturePath();
                Bucket bucket = items.get(0);
                // The id is the path's hashCode, so two captures saved to the same path share an
                // id. Only the first bucket receives the new item, an ImageItem like the loaded ones.
                bucket.getItems().add(0, new ImageItem(new MediaItem(capturePath.hashCode(), capturePath, 4, captureHelper.getCaptureTime(), MediaItem.MediaType.IMAGE), 0, 0));
                // The first bucket is renamed to the capture path before the grid is refreshed.
                bucket.setBucketName(capturePath);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the helper's state keeps the capture path if the fragment is recreated while the
        // camera is open, so onActivityResult can still build the item.
        captureHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        captureHelper.restoreState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCategorySelected(int index, Bucket bucket) {
        // Only the displayed bucket changes; the loaded items list is left as it is.
        adapter.setFolderIndex(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "图片选择页面Fragment";
    }
}
