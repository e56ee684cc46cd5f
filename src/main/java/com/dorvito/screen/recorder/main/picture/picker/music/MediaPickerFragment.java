/*
 * A base fragment for a media picker grid that builds an ImageGridAdapter from its argument Bundle
 * and leaves loading and layout to subclasses. onCreate reads the column count, header, duration,
 * checkbox and selection-limit flags, and wires the adapter to the shared items bucket list and
 * the originals list, then calls loadMedia. The subclass fills items in place, and the adapter
 * sees those buckets because it holds the same list. onCreateView attaches the adapter to the
 * RecyclerView and passes it the three stored listeners. The empty-state stub is shown or hidden
 * through one remembered flag, so a request made before the view exists still takes effect.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.calrevel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.ui.DuEmptyView;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPickerFragment<T extends MediaItem> extends BaseFragment {
    protected RecyclerView recyclerView;
    protected List<Bucket> items;
    protected OnCategoriesLoadedListener loadListener;
    protected ImageGridAdapter adapter;
    private ArrayList<MediaItem> originals;
    private int column;
    private RequestManager glideManager;
    private ImageGridAdapter.OnFolderCheckListener clickListener;
    private ImageGridAdapter.OnItemSelectListener checkListener;
    private ImageGridAdapter.OnItemClickListener previewListener;
    private ViewStub emptyStub;
    private int emptyIconRes;
    private int emptyMessageRes;
    private boolean showEmpty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps items, the adapter and its
        // selection without reloading.
        setRetainInstance(true);
        glideManager = Glide.with(this);

        items = new ArrayList<>();
        // getArguments() must not be null here. Every value below is read from the Bundle passed
        // in before the fragment is created.
        originals = getArguments().getParcelableArrayList("ORIGINAL_MEDIAS");
        if (originals == null) {
            originals = new ArrayList<>();
        }
        column = getArguments().getInt("column", 3);
        boolean cameraPreview = getArguments().getBoolean("SHOW_CAMERA", true);
        boolean restricted = getArguments().getBoolean("MAX_RESTRICT", true);
        // MAX_COUNT defaults to 0 when absent. With MAX_RESTRICT defaulting to true, a Bundle that
        // sets neither gives single choice, because 0 <= 1.
        int max = getArguments().getInt("MAX_COUNT");
        adapter = new ImageGridAdapter(getContext(), items, originals, glideManager);
        adapter.setSingleChoice(restricted && max <= 1);
        adapter.setHasHeader(cameraPreview);
        adapter.setShowDuration(getArguments().getBoolean("SHOW_DURATION", true));
        adapter.setSpanCount(column);

        boolean showChecked = getArguments().getBoolean("PREVIEW_ENABLED", true);
        adapter.setShowCheckBox(showChecked);

        // This runs last, after the adapter is fully configured, so a subclass can fill items and
        // notify the adapter from within loadMedia.
        loadMedia();
    }

    public abstract void loadMedia();

    /**
     * Drops from the adapter's selection every item that no longer equals an entry of allMedia.
     * The comparison uses equals, not identity. For example, if the selection is [A, B] and
     * allMedia is [A, C], the selection becomes [A]. A null or empty allMedia leaves the selection
     * untouched.
     */
    protected void retainSelected(List<MediaItem> allMedia) {
        if (allMedia != null && allMedia.size() > 0) {
            List<MediaItem> keep = new ArrayList<>();
            List<MediaItem> before = adapter.getSelectedItems();
            for (int i = 0; i < before.size(); i++) {
                for (int j = 0; j < allMedia.size(); j++) {
                    if (allMedia.get(j).equals(before.get(i))) {
                        keep.add(before.get(i));
                    }
                }
            }
            // The selection list is rebuilt in place rather than replaced, so any holder of that
            // list sees the pruned contents.
            adapter.getSelectedItems().clear();
            adapter.getSelectedItems().addAll(keep);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.abc_action_menu_overflow_description, container, false);
        recyclerView = (RecyclerView) root.findViewById(com.dorvito.capturefree.recorder.R.id.rv_photos);
        recyclerView.setLayoutManager(createLayoutManager(getContext(), column));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        setupRecyclerView(recyclerView);

        // Hold back image loading while the list scrolls fast
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // A vertical move above 30 pixels in one scroll event counts as fast scrolling.
                // Any slower event resumes loading.
                if (Math.abs(dy) > 30) {
                    glideManager.pauseRequests();
                } else {
                    glideManager.resumeRequests();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Resuming on idle covers a fling that ends right after a large step, which would
                // otherwise leave requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    glideManager.resumeRequests();
                }
            }
        });

        // The listeners reach the adapter only here. Their setters must therefore be called before
        // the view is created, or the new values take effect only on the next onCreateView.
        adapter.setItemSelectListener(checkListener);
        adapter.setFolderCheckListener(clickListener);
        adapter.setItemClickListener(previewListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When showEmptyView ran before the view existed, getView() was null and only the flag was
        // stored. This call applies it now.
        showEmptyView(showEmpty);
    }

    protected abstract void setupRecyclerView(RecyclerView recyclerView);

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context, int column);

    /**
     * Only stores the ids. They are applied when the stub is first inflated, so this must be
     * called before the first showEmptyView(true) of a view.
     */
    protected void setEmptyResources(int iconRes, int messageRes) {
        if (emptyIconRes != iconRes) {
            emptyIconRes = iconRes;
        }
        if (emptyMessageRes != messageRes) {
            emptyMessageRes = messageRes;
        }
    }

    protected void showEmptyView(boolean show) {
        showEmpty = show;
        if (show) {
            if (emptyStub == null) {
                View layout = getView();
                if (layout != null) {
                    emptyStub = (ViewStub) layout.findViewById(com.dorvito.capturefree.recorder.R.id.durec_empty_view);
                    // The icon and message are set only at this first inflation. Later calls just
                    // toggle visibility.
                    DuEmptyView emptyView = (DuEmptyView) emptyStub.inflate();
                    emptyView.setIcon(emptyIconRes);
                    emptyView.setMessage(emptyMessageRes);
                    emptyStub.setVisibility(View.VISIBLE);
                }
            } else {
                // Once a ViewStub has been inflated, its setVisibility applies to the inflated
                // view, so the same field keeps controlling the empty view.
                emptyStub.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyStub != null) {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view hierarchy is gone. Clearing the reference makes the next
        // showEmptyView(true) look up and inflate the stub in the new view.
        emptyStub = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (items != null) {
            // Each bucket's item list is emptied and then detached, before the shared list itself
            // is cleared.
            for (Bucket bucket : items) {
                bucket.getItems().clear();
                bucket.setItems((List) null);
            }
            items.clear();
        }
    }

    public ImageGridAdapter getAdapter() {
        return adapter;
    }

    public void setLoadListener(OnCategoriesLoadedListener listener) {
        loadListener = listener;
    }

    public void setClickListener(ImageGridAdapter.OnFolderCheckListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCheckListener(ImageGridAdapter.OnItemSelectListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setPreviewListener(ImageGridAdapter.OnItemClickListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public String getPageName() {
        return "图片预览页面Fragment";
    }

    /**
     * Carries the index and bucket of a chosen category. VideoPickerFragment implements it to
     * switch the grid's folder.
     */
    public interface OnCategorySelectedListener<T extends MediaItem> {
        void onCategorySelected(int index, Bucket<T> bucket);
    }

    /**
     * Receives the loaded buckets, or null when nothing was found.
     */
    public interface OnCategoriesLoadedListener<T extends MediaItem> {
        void onCategoriesLoaded(List<Bucket<T>> items);
    }
}
