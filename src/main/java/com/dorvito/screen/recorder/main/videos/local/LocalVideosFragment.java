/*
 * Shows the device's local recordings in a RecyclerView, with a line of storage space above the
 * list and a mode for selecting and deleting many videos at once. CardLoader fills allVideos once.
 * filterVideos then copies the items for the chosen mode into displayedVideos, puts a header item
 * at index 0, and hands both lists and sectionCounts to a single VideoListAdapter by reference.
 * After that, local broadcasts add, remove or update single items in place and notify the adapter
 * about each one. Entering or leaving batch delete mode swaps the header views and sends
 * broadcasts that carry the new state.
 */
package com.dorvito.screen.recorder.main.videos.local;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.capturefree.recorder.base.ui.NoPermissionView;
import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.capturefree.recorder.module.media.VideoInfoFactory;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.main.advertisement.viewmodel.AddAdsViewModel;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.videos.VideoDeleter;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.loader.CardLoader;
import com.dorvito.screen.recorder.main.videos.loader.FileVideoLoader;
import com.dorvito.screen.recorder.main.videos.loader.PagingWindow;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Builds its view once and keeps it in rootView, so lists, adapter and receiver state survive when
 * the view is detached and later re-attached.
 */
public class LocalVideosFragment extends BaseFragment implements View.OnClickListener {

    private TextView spaceText;
    private TextView selectCountText;
    private ImageView batchSelectIcon;
    private ImageView batchRevokeIcon;

    private View rootView;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private DuEmptyView emptyView;
    private View loadingView;
    private NoPermissionView noPermissionView;
    /**
     * Holds every loaded card in load order. The list is only appended to, inserted into or
     * removed from, and never replaced, because the adapter keeps this same reference.
     */
    private ArrayList<CardItem> allVideos = new ArrayList<>();
    /**
     * Holds the filtered subset for the current mode, with the header item at index 0. It is
     * shared with the adapter, so every change here must be followed by a notify call.
     */
    private ArrayList<CardItem> displayedVideos = new ArrayList<>();
    /**
     * Is rebuilt in place by updateSectionCounts with clear() rather than a new list, so the
     * adapter's reference stays valid.
     */
    private ArrayList<PagingWindow> sectionCounts = new ArrayList<>();

    /**
     * Stays false until the load callback has run. Until then videoReceiver ignores all
     * broadcasts, so no single-item change is applied to lists that the pending load is about to
     * fill.
     */
    private boolean dataLoaded;
    private AddAdsViewModel adsViewModel;

    public static LocalVideosFragment newInstance() {
        return new LocalVideosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, wiring and loading happen only on the first call. Later calls reuse the same
        // view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_local_video_fragment, null);
            initViews();
            loadVideos();
        }
        // A cached rootView can still be attached to the container from the last time. It must be
        // detached before it is returned, because a view with a parent cannot be added to another
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.durec_local_video_loading_view);
        recyclerView = ((RecyclerView) rootView.findViewById(R.id.durec_local_video_recycle_view));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no change animation, notifyItemChanged calls such as the header refresh after
        // counts change are applied in place without a crossfade.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        spaceText = (TextView) rootView.findViewById(R.id.durec_local_space);
        selectCountText = (TextView) rootView.findViewById(R.id.durec_local_batch_select_count);
        batchSelectIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_select_icon);
        batchSelectIcon.setOnClickListener(this);
        batchRevokeIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_revoke_icon);
        batchRevokeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The select icon starts deletion of the checked paths. The revoke icon only leaves batch
        // mode and keeps every file.
        if (v == batchSelectIcon) {
            if (adapter == null) {
                return;
            }
            ArrayList<String> paths = adapter.getSelectedPaths();
            if (paths.size() > 0) {
                MediaLauncher.deleteVideos(getContext(), paths,
                        new VideoDeleter.BatchDeleteListener() {

                    @Override
                    public void onDeleteStart() {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        // Disabling the icon while a delete runs stops a second tap from starting
                        // another delete of the same paths.
                        batchSelectIcon.setEnabled(false);
                    }

                    @Override
                    public void onDeleteFinished(boolean succeeded) {
                        // Batch mode is left whether or not the delete succeeded. The list rows
                        // themselves are removed later through DELETE_VIDEO broadcasts handled by
                        // removeVideo.
                        exitBatchDeleteMode();
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        batchSelectIcon.setEnabled(true);
                    }
                });
                LocalReporter.reportCheckboxNumber(String.valueOf(paths.size()));
            }
            // This report is sent on every tap, even when nothing was selected. The count report
            // above is sent only when at least one path was selected.
            LocalReporter.reportDeleteMulti();
        } else if (v == batchRevokeIcon) {
            exitBatchDeleteMode();
        }
    }

    private void loadVideos() {
        // The loading view covers the list until the callback chooses NORMAL, HALF_EMPTY or
        // NO_PERMISSION.
        showState(ViewState.LOADING);
        CardLoader.loadCards(getContext(), new CardLoader.LoadCallback() {

            @Override
            public void onCardsLoaded(ArrayList<CardItem> allCards) {
                allVideos.addAll(allCards);
                updateSectionCounts();
                filterVideos(0);
                dataLoaded = true;
            }

            @Override
            public void onPermissionDenied() {
                showState(ViewState.NO_PERMISSION);
                showNoPermission(true);
                dataLoaded = true;
            }
        });
        // Runs right after the load is started, so the storage line is filled without waiting for
        // the cards.
        updateSpaceInfo();
    }

    /**
     * Counts local videos (type 1) by classify value 1 or 2 and stores three windows whose offset
     * matches the filter mode 0, 1 or 2. Items of any other type, and local videos with any other
     * classify value, are not counted. For example, 3 items with classify 1 and 2 with classify 2
     * give (offset 0, limit 5, total 1), (1, 3, 2) and (2, 2, 3).
     */
    private void updateSectionCounts() {
        sectionCounts.clear();
        PagingWindow pagingWindow;
        int totalScreenRecordings = 0, totalScreenshots = 0;
        if (allVideos != null) {
            for (CardItem item : allVideos) {
                if (item.getType() == 1) {
                    VideoInfo videoInfo = (VideoInfo) item.getData();
                    if (videoInfo.getClassify() == 1) {
                        totalScreenRecordings++;
                    } else {
                        if (videoInfo.getClassify() == 2) {
                            totalScreenshots++;
                        }
                    }
                }
            }
        }
        pagingWindow = new PagingWindow();
        pagingWindow.offset = 0;
        pagingWindow.limit = totalScreenRecordings + totalScreenshots;
        pagingWindow.total = 1;
        sectionCounts.add(pagingWindow);
        pagingWindow = new PagingWindow();
        pagingWindow.offset = 1;
        pagingWindow.limit = totalScreenRecordings;
        pagingWindow.total = 2;
        sectionCounts.add(pagingWindow);
        pagingWindow = new PagingWindow();
        pagingWindow.offset = 2;
        pagingWindow.limit = totalScreenshots;
        pagingWindow.total = 3;
        sectionCounts.add(pagingWindow);
    }

    /**
     * Mode 0 copies every item of every type. Any other mode keeps only local videos whose
     * classify value equals the mode. For example, with 3 videos of classify 1 and 2 of classify
     * 2, mode 2 gives the header plus those 2 items.
     */
    private void filterVideos(int mode) {
        displayedVideos.clear();
        for (CardItem item : allVideos) {
            if (mode == 0) {
                displayedVideos.add(item);
            } else {
                if (item.getType() == 1 && ((VideoInfo) item.getData()).getClassify() == mode) {
                    displayedVideos.add(item);
                }
            }
        }
        // Header item always sits at the top of the list
        CardItem spacerItem = new CardItem();
        spacerItem.setType(0);
        // The header is created again on each call because displayedVideos was cleared above. The
        // adapter and ItemSpacingDecoration both expect it at position 0.
        displayedVideos.add(0, spacerItem);
        refreshAdapter();
    }

    /**
     * Exactly one state is shown at a time. The list stays visible in HALF_EMPTY, so the header
     * row remains on screen above the empty prompt.
     */
    private void showState(ViewState state) {
        int recyclerVisibility;
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = this.recyclerView;
        if (state == ViewState.NORMAL || state == ViewState.HALF_EMPTY) {
            recyclerVisibility = View.VISIBLE;
        } else {
            recyclerVisibility = View.GONE;
        }
        recyclerView.setVisibility(recyclerVisibility);
        showEmptyView(state == ViewState.HALF_EMPTY);
        showNoPermission(state == ViewState.NO_PERMISSION);
    }

    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                // A ViewStub can be inflated only once, so the inflated view is kept in emptyView
                // and only its visibility changes on later calls. A freshly inflated stub view is
                // already visible.
                emptyView = ((DuEmptyView) ((ViewStub) rootView.findViewById(R.id.durec_local_video_empty_view)).inflate());
                emptyView.setIcon(R.drawable.durec_no_video_icon);
                emptyView.setMessage(R.string.durec_local_video_empty_prompt);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshAdapter() {
        // Callers such as the load callback may not be on the main thread, and adapter and view
        // changes must be made there. The isAdded check drops work that arrives after the fragment
        // has left its activity.
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The adapter and the spacing decoration are created together, only once. Each
                // later refresh just notifies, so decorations never pile up and the adapter keeps
                // the shared lists.
                if (adapter == null) {
                    Context context = getContext();
                    int itemMargin = getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin);
                    recyclerView.addItemDecoration(new ItemSpacingDecoration(itemMargin));
                    adapter = new VideoListAdapter(context, recyclerView, allVideos, displayedVideos, sectionCounts);
                    adapter.setListener(adapterListener);
                    adapter.setAdsViewModel(adsViewModel);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Only local videos count here, so a list that holds only the header and other
                // card types still shows the empty prompt.
                if (hasNoLocalVideos(displayedVideos)) {
                    showState(ViewState.HALF_EMPTY);
                } else {
                    showState(ViewState.NORMAL);
                }
            }
        });
    }

    private void showNoPermission(boolean show) {
        // The stub is inflated on the first call even when show is false, because showState calls
        // this method for every state.
        if (noPermissionView == null) {
            noPermissionView = ((NoPermissionView) ((ViewStub) rootView.findViewById(R.id.durec_local_video_no_permission_view)).inflate());
            noPermissionView.setButtonClickListener(view -> {
                // If storage access is already granted, the grant is announced rather than asked
                // for again. videoReceiver reloads the list when it receives
                // action_storage_permission_granted.
                if (AndPermission.checkPermissions(getContext(), Permissions.Group.STORAGE)) {
                    PermissionRequester.sendStoragePermissionGranted(getContext());
                } else {
                    PermissionRequester.request(getContext(), null,
                            "local_video",
                            Permissions.Group.STORAGE);
                }
            });
        }
        noPermissionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onStoragePermissionGranted() {
        Logger.log("LocalVideosFragment", "dypm storagePermissionGranted");
        loadVideos();
    }

    /**
     * Returns true for an empty list, and for any list without a type 1 item, such as one that
     * holds only the header.
     */
    private boolean hasNoLocalVideos(ArrayList<CardItem> videos) {
        int totalLocalVideos = 0;
        for (CardItem item : videos) {
            if (item.getType() == 1) {
                totalLocalVideos++;
            }
        }
        return totalLocalVideos == 0;
    }

    private void updateSpaceInfo() {
        // getString needs an attached fragment, and this method is also reached from receiver
        // callbacks after a video is added or removed.
        if (!isAdded()) {
            return;
        }
        String savePath = RecordingPaths.VideoEditPaths.getRootDir();
        if (savePath == null) {
            spaceText.setText(getString(R.string.durec_store_space, "0", "0"));
            return;
        }
        File saveDir = new File(savePath);
        double freeBytes = StorageVolumes.getUsableBytes(saveDir);
        double totalBytes = StorageVolumes.getTotalBytes(saveDir);
        // Converts bytes to gibibytes by dividing by 1024 three times. For example, 5368709120
        // bytes gives 5.0, which the "0.00" pattern then shows as "5.00".
        double freeGB = (freeBytes / 1024.0 / 1024.0 / 1024.0);
        double totalGB = (totalBytes / 1024.0 / 1024.0 / 1024.0);
        Logger.log("LocalVideosFragment", "free space:" + freeGB + ",total space:" + totalGB);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        spaceText.setText(getString(R.string.durec_store_space, decimalFormat.format(freeGB), decimalFormat.format(totalGB)));
    }

    /**
     * Reads batch state from the adapter, so it is false until the first load has created the
     * adapter.
     */
    public boolean isBatchDeleteMode() {
        return adapter != null && adapter.isEditMode();
    }

    private void enterBatchMode() {
        // In batch mode the storage line is replaced by the selection count and the delete and
        // cancel icons.
        spaceText.setVisibility(View.GONE);
        selectCountText.setVisibility(View.VISIBLE);
        batchSelectIcon.setVisibility(View.VISIBLE);
        batchRevokeIcon.setVisibility(View.VISIBLE);
        // These local broadcasts tell other components that batch delete mode is on and that the
        // record entry should be hidden. exitBatchDeleteMode sends the opposite values.
        Intent intent = new Intent("com.dorvito.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        Intent recIntent = new Intent("com.dorvito.rec.homepage.rec");
        recIntent.putExtra("rec_visible", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recIntent);
    }

    public void exitBatchDeleteMode() {
        // This method is public and can run before initViews has set these fields, so the header
        // views are touched only when all four exist. The broadcasts below are still sent.
        if (spaceText != null && selectCountText != null && batchSelectIcon != null && batchRevokeIcon != null) {
            spaceText.setVisibility(View.VISIBLE);
            selectCountText.setVisibility(View.GONE);
            batchSelectIcon.setVisibility(View.GONE);
            batchRevokeIcon.setVisibility(View.GONE);
        }
        if (adapter != null) {
            // Clearing the adapter's selection ends its edit mode, so later deletes no longer run
            // against old selections.
            adapter.clearSelection();
        }
        Intent intent = new Intent("com.dorvito.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        Intent recIntent = new Intent("com.dorvito.rec.homepage.rec");
        recIntent.putExtra("rec_visible", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recIntent);
    }

    private void addVideo(final String videoPath) {
        // These fields are set only after the view is built and the first load has finished, so an
        // earlier broadcast is ignored.
        if (adapter == null || recyclerView == null || loadingView == null || spaceText == null) {
            return;
        }
        // Only local videos are compared, so a type 5 item with the same path does not stop the
        // insert.
        if (containsVideo(videoPath)) {
            Logger.log("LocalVideosFragment", "已存在此地址视频:" + videoPath);
        } else {
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // Building the entity from the file runs off the main thread. The lists are
                    // then changed back on the main thread, so they are only ever mutated there.
                    MediaEntity mediaEntity = MediaScanner.buildEntity(getContext(), new File(videoPath));
                    if (mediaEntity != null) {
                        VideoInfo videoInfo = VideoInfoFactory.createFromEntity(mediaEntity);
                        if (videoInfo == null) {
                            return;
                        }
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                CardItem item = new CardItem();
                                item.setType(1);
                                item.setData(videoInfo);
                                // The new item goes just before the first existing local video, so
                                // it lands at the top of the local block, below any other cards.
                                // With no local videos, the index is the list size and the item is
                                // appended.
                                int adapterInsertIndex = findFirstLocalIndex(allVideos);
                                allVideos.add(adapterInsertIndex, item);
                                updateSectionCounts();
                                // Position 0 is the header. It is redrawn because sectionCounts
                                // has just changed.
                                adapter.notifyItemChanged(0);
                                int filterMode = adapter.getSortMode();
                                // The item is shown only when the current filter would include it.
                                // For example, in mode 1 a new video with classify 2 goes into
                                // allVideos and the counts, but not into the visible list.
                                if (filterMode == 0 || filterMode == videoInfo.getClassify()) {
                                    int displayInsertIndex = findFirstLocalIndex(displayedVideos);
                                    displayedVideos.add(displayInsertIndex, item);
                                    adapter.notifyItemInserted(displayInsertIndex);
                                    // The list now holds at least one local video, so any empty
                                    // prompt is replaced.
                                    showState(ViewState.NORMAL);
                                    recyclerView.scrollToPosition(displayInsertIndex);
                                }
                                updateSpaceInfo();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Looks up the path in allVideos and in displayedVideos separately, because in a filtered mode
     * the item may be missing from the display, or sit at a different index there.
     */
    private synchronized void removeVideo(String videoPath) {
        if (!isAdded() || adapter == null || recyclerView == null || loadingView == null || spaceText == null) {
            return;
        }
        CardItem target = null;
        for (CardItem item : allVideos) {
            if (item.getType() == 1) {
                if (TextUtils.equals(videoPath, ((VideoInfo) item.getData()).getPath())) {
                    target = item;
                    break;
                }
            } else {
                // Type 5 cards keep their path in a FileItem, not a VideoInfo, so they need their
                // own comparison.
                if (item.getType() == 5) {
                    if (TextUtils.equals(videoPath, ((FileVideoLoader.FileItem) item.getData()).path)) {
                        target = item;
                        break;
                    }
                }
            }
        }
        if (target != null) {
            allVideos.remove(target);
        }
        int position = findVideoPosition(videoPath);
        // Adapter notifications, recounting and deselection happen only when the item was on
        // screen. The storage line is updated either way.
        if (position != -1) {
            displayedVideos.remove(position);
            adapter.notifyItemRemoved(position);
            updateSectionCounts();
            adapter.notifyItemChanged(0);
            if (adapter.isEditMode()) {
                // A deleted path is dropped from the selection, so it is not kept in a later batch
                // delete.
                adapter.deselectPath(videoPath);
            }
        }
        if (hasNoLocalVideos(displayedVideos)) {
            showState(ViewState.HALF_EMPTY);
        }
        updateSpaceInfo();
    }

    /**
     * The VideoInfo built from the file is used only to check that the file still yields one. The
     * flag is then written onto the existing VideoInfo objects in the lists.
     */
    private synchronized void updateVideoSubmitted(final String videoPath, final boolean submitted) {
        if (adapter != null) {
            if (recyclerView != null) {
                ThreadUtils.runOnBackground(() -> {
                    MediaEntity mediaEntity = MediaScanner.buildEntity(getContext(), new File(videoPath));
                    if (mediaEntity != null) {
                        VideoInfo videoInfo = VideoInfoFactory.createFromEntity(mediaEntity);
                        if (videoInfo == null) {
                            return;
                        }
                        ThreadUtils.runOnMain(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            // allVideos and displayedVideos hold the same item objects, so both
                            // loops may update the same VideoInfo. Only the displayed index is
                            // needed for the notify call.
                            for (CardItem item : allVideos) {
                                if (item.getType() != 1) {
                                    continue;
                                }
                                VideoInfo currentVideoInfo = (VideoInfo) item.getData();
                                if (TextUtils.equals(videoPath, currentVideoInfo.getPath())) {
                                    currentVideoInfo.setSubmittedPromoteUrl(submitted);
                                    break;
                                }
                            }
                            int targetIndex = -1;
                            for (int i = 0; i < displayedVideos.size(); i++) {
                                CardItem item = displayedVideos.get(i);
                                if (item.getType() == 1) {
                                    VideoInfo currentVideoInfo = (VideoInfo) item.getData();
                                    if (TextUtils.equals(videoPath, currentVideoInfo.getPath())) {
                                        currentVideoInfo.setSubmittedPromoteUrl(submitted);
                                        targetIndex = i;
                                        break;
                                    }
                                }
                            }
                            // A video that is hidden by the filter gets its flag changed but no
                            // redraw.
                            if (targetIndex != -1) {
                                adapter.notifyItemChanged(targetIndex);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Returns the index in displayedVideos of the type 1 or type 5 item with this path, or -1 if
     * there is none. The header and other card types never match.
     */
    private int findVideoPosition(String videoPath) {
        for (int i = 0; i < displayedVideos.size(); i++) {
            CardItem item = displayedVideos.get(i);
            if (item.getType() == 1) {
                VideoInfo videoInfo = (VideoInfo) item.getData();
                if (TextUtils.equals(videoPath, videoInfo.getPath())) {
                    return i;
                }
            } else {
                if (item.getType() == 5) {
                    FileVideoLoader.FileItem fileItem = (FileVideoLoader.FileItem) item.getData();
                    if (TextUtils.equals(videoPath, fileItem.path)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // Index of the first local video, or the list size when there is none
    private int findFirstLocalIndex(ArrayList<CardItem> items) {
        // For example, [header, type 5, type 1, type 1] gives 2, and [header] gives 1. Because the
        // loop runs in ascending order, the first match is already the minimum.
        int index = items.size();
        for (int i = 0; i < items.size(); i++) {
            CardItem item = items.get(i);
            if (item.getType() == 1) {
                index = Math.min(index, i);
            }
        }
        return index;
    }

    /**
     * Checks the full list rather than the displayed one, so a video hidden by the current filter
     * still counts as present.
     */
    private boolean containsVideo(String videoPath) {
        boolean videoExists = false;
        for (int i = 0; i < allVideos.size(); i++) {
            CardItem item = allVideos.get(i);
            if (item.getType() == 1 &&
                    TextUtils.equals(videoPath, ((VideoInfo) item.getData()).getPath())) {
                videoExists = true;
                break;
            }
        }
        return videoExists;
    }

    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!dataLoaded) {
                return;
            }
            String action = intent.getAction();
            if ("com.dorvito.screen.recorder.action.VIDEO_CREATED".equals(action)) {
                String videoPath = intent.getStringExtra("key_video_path");
                Logger.log("LocalVideosFragment", "onReceive action=" + action + " videoPath=" + videoPath);
                if (!TextUtils.isEmpty(videoPath)) {
                    addVideo(videoPath);
                }
            } else {
                if ("com.dorvito.screen.recorder.action.DELETE_VIDEO".equals(action)) {
                    String videoPath = intent.getStringExtra("key_video_path");
                    Logger.log("LocalVideosFragment", "onReceive action=" + action + " videoPath=" + videoPath);
                    if (!TextUtils.isEmpty(videoPath)) {
                        // displayedVideos is empty only before the first filterVideos call. After
                        // that it always holds at least the header.
                        if (displayedVideos != null && displayedVideos.size() > 0) {
                            removeVideo(videoPath);
                        }
                    }
                } else {
                    if ("com.dorvito.screen.recorder.action.ACTION_UPDATE_VIDEO".equals(action)) {
                        String videoPath = intent.getStringExtra("key_video_path");
                        boolean submitted = intent.getBooleanExtra("key_video_submitted_promote_url", false);
                        if (!TextUtils.isEmpty(videoPath)) {
                            if (displayedVideos != null && displayedVideos.size() > 0) {
                                updateVideoSubmitted(videoPath, submitted);
                            }
                        }
                    } else {
                        // A new save location may be on another volume, so only the storage line
                        // is refreshed.
                        if ("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED".equals(action)) {
                            updateSpaceInfo();
                        } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                            onStoragePermissionGranted();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and removed in onDestroy, so it lives as long as the
        // fragment, not just its view. The view fields it relies on are guarded inside addVideo
        // and removeVideo.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorvito.screen.recorder.action.VIDEO_CREATED");
        filter.addAction("com.dorvito.screen.recorder.action.DELETE_VIDEO");
        filter.addAction("com.dorvito.screen.recorder.action.ACTION_UPDATE_VIDEO");
        filter.addAction("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED");
        filter.addAction("action_storage_permission_granted");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
        if (getActivity() != null) {
            // Scoped to the activity, so other fragments of the same activity get the same
            // instance. onCreate runs before onCreateView, so the value is set before
            // refreshAdapter gives it to the adapter.
            adsViewModel = ViewModelProviders.of(getActivity()).get(AddAdsViewModel.class);
        }
    }

    @Override
    protected void onPageInvisible() {
        if (adapter != null) {
            adapter.dismissGuide();
        }
        super.onPageInvisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.dismissGuide();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops broadcasts from reaching an adapter that is being reset.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
        if (adapter != null) {
            adapter.reset();
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "本地视屏页面";
    }

    /**
     * Receives adapter events and applies their effects to the fragment's own lists, header and
     * batch views. The callbacks are enabled only while the fragment is added.
     */
    private VideoListAdapter.ListListener adapterListener = new VideoListAdapter.ListListener() {
        @Override
        public void onEditStarted() {
            enterBatchMode();
        }

        @Override
        public void onSelectionChanged(int count) {
            // Called from the adapter as the selection changes, so it is reached only after
            // enterBatchMode has made this text visible.
            selectCountText.setText(getString(R.string.durec_selected_count, String.valueOf(count)));
        }

        @Override
        public boolean isListenerEnabled() {
            return LocalVideosFragment.this.isAdded();
        }

        // A clicked cloud card is removed from both lists by object identity and then dropped from
        // the display. The header is redrawn with the new counts.
        @Override
        public void onCloudItemClick(int position) {
            CardItem cloudItem = displayedVideos.get(position);
            allVideos.remove(cloudItem);
            displayedVideos.remove(position);
            adapter.notifyItemRemoved(position);
            updateSectionCounts();
            adapter.notifyItemChanged(0);
        }

        @Override
        public void onSortChanged(int sortMode) {
            // Rebuilds displayedVideos for the new mode, with notifyDataSetChanged rather than
            // per-item notifications.
            filterVideos(sortMode);
        }

        @Override
        public int getPositionOf(String videoPath) {
            return findVideoPosition(videoPath);
        }
    };

    /**
     * Chooses which of the loading view, the list, the empty view and the no-permission view
     * showState makes visible.
     */
    private enum ViewState {
        LOADING,
        NORMAL,
        HALF_EMPTY,
        NO_PERMISSION
    }

    /**
     * Position 0 (the header) and NO_POSITION (-1) get no offsets. The first video gets full
     * padding on top, the last gets full padding below, and each item gets half padding on each
     * inner side, so two neighbours together add up to one full gap. For example, padding 16 gives
     * 16/8 for the first, 8/8 for middle items and 8/16 for the last. An odd padding of 15 gives
     * inner gaps of 14. When the list has just one video, the position 1 branch wins, so its
     * bottom is only half.
     */
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int padding;

        ItemSpacingDecoration(int padding) {
            this.padding = padding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != 0 && position != -1) {
                int itemCount = recyclerView.getAdapter().getItemCount();
                if (position == 1) {
                    outRect.top = padding;
                    outRect.bottom = padding / 2;
                } else {
                    if (position == (itemCount - 1)) {
                        outRect.top = padding / 2;
                        outRect.bottom = padding;
                    } else {
                        outRect.top = padding / 2;
                        outRect.bottom = padding / 2;
                    }
                }
                outRect.left = padding;
                outRect.right = padding;
                return;
            }
        }
    }
}
