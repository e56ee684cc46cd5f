/*
 * Shows the saved screenshots in a three-column grid under a header row that filters them by type,
 * and lets the user pick pictures to share, delete or stitch. Pictures are loaded on a background
 * thread into allPictures. setFilterType then copies the matching ones, newest first, into
 * displayedPictures behind a header placeholder at index 0, and PictureAdapter renders that list
 * directly. selectedPictures keeps picks in the order they were made, and that order sets both the
 * numbers on the tiles and the order passed to stitching. Local broadcasts add, remove or deselect
 * pictures and trigger a reload once storage permission is granted, while showState switches
 * between the loading, grid, empty and no-permission views.
 */
package com.dorvito.screen.recorder.main.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.ui.NoPermissionView;
import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.capturefree.recorder.module.media.ImageInfoFactory;
import com.dorvito.capturefree.recorder.module.media.model.ImageInfo;
import com.dorvito.capturefree.recorder.module.media.model.ImageInfo.ImageType;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.TimeUtil;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PictureListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created lazily by the first notifyAdapterChanged call, so it stays null until a first load
     * or filter pass has finished; addPicture relies on that to ignore new images that arrive too
     * early.
     */
    private PictureAdapter adapter;
    private RecyclerView recyclerView;
    private TextView shareButton, deleteButton, stitchButton;
    private DuEmptyView emptyView;
    private View loadingView;
    private NoPermissionView noPermissionView;

    /**
     * Tile size in pixels, worked out once by loadDimens; every PictureViewHolder forces its image
     * to this size.
     */
    private int itemWidth, itemHeight, itemMargin;
    private LayoutInflater inflater;

    private View rootView;

    private ArrayList<ImageInfo> allPictures = new ArrayList<>();//all info
    private ArrayList<ImageInfo> displayedPictures = new ArrayList<>();//Filtering type
    /**
     * Insertion order matters: position i here is shown as number i+1 on the tile, and stitching
     * takes the first ten in this order.
     */
    private final ArrayList<ImageInfo> selectedPictures = new ArrayList<>();
    private ArrayList<SectionInfo> typeCounts = new ArrayList<>();// section info
    /**
     * Remembered so that a reload through loadPictures applies the same filter the user last
     * picked from the header popup.
     */
    private ImageType filterType = ImageType.ALL;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment
     * rather than just the view; the isAdded check drops broadcasts that arrive while the fragment
     * is detached.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CLEAR_BTN_STATE")) {
                deselectAll();
            } else if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.ADD_NEW_IMAGE")) {
                // An empty or missing path is ignored, because addPicture would otherwise build a
                // File from it.
                String imagePath = intent.getStringExtra("key_image_path");
                if (!TextUtils.isEmpty(imagePath)) {
                    addPicture(imagePath);
                }
            } else if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.REMOVE_IMAGE")) {
                String imagePath = intent.getStringExtra("key_image_path");
                removePicture(imagePath);
            } else if (TextUtils.equals(action, "action_storage_permission_granted")) {
                onStoragePermissionGranted();
            }
        }
    };

    public static PictureListFragment newInstance() {
        return new PictureListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls, so views are looked up and
        // pictures loaded only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_picture_list, null);
            initViews();
            loadPictures();
        }
        // A view can have only one parent, so a cached rootView still attached to an old container
        // must be detached before it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        shareButton = (TextView) rootView.findViewById(R.id.durec_picture_list_share);
        shareButton.setOnClickListener(this);
        deleteButton = (TextView) rootView.findViewById(R.id.durec_picture_list_delete);
        deleteButton.setOnClickListener(this);
        stitchButton = (TextView) rootView.findViewById(R.id.durec_picture_list_stitch);
        stitchButton.setOnClickListener(this);
        // Runs before any picture exists, so the buttons start inactive and the stitch label reads
        // zero of ten.
        updateSelectionState();

        loadingView = rootView.findViewById(R.id.durec_loading_vew);

        // Must run before the decoration is built, because the decoration reads itemMargin.
        loadDimens();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.durec_picture_list_recycle_view);
        // Must match the 3 used by loadDimens, HeaderSpanSizeLookup and the grid spacing maths.
        int spanCount = 3;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        // With no animator, the whole-list refreshes that come after each selection change redraw
        // at once, without fade effects.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemMargin, spanCount));
    }

    @Override
    public void onClick(View v) {
        // Share and delete need at least one pick; stitch needs at least two and refuses when any
        // pick is a GIF, showing a toast in each refused case.
        if (v == shareButton) {
            if (selectedPictures.size() > 0) {
                shareSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }
        } else if (v == deleteButton) {
            if (selectedPictures.size() > 0) {
                deleteSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }
        } else if (v == stitchButton) {
            if (selectedPictures.size() > 1) {
                if (!hasGifSelected()) {
                    stitchSelected();
                } else {
                    ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_Toolbar);
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_stitch_enable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Entries with an empty path are skipped, so only real pictures of type GIF count.
     */
    private boolean hasGifSelected() {
        for (ImageInfo imageInfo : selectedPictures) {
            if (!TextUtils.isEmpty(imageInfo.getPath())) {
                if (imageInfo.getType() == ImageType.GIF) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only files still on disk are shared. The GIF-or-image choice comes solely from the first
     * selected picture, and only when that first file exists, so if it is missing shareGif stays
     * false. If no file survives, a toast is shown and clearAll rebuilds every list from storage.
     */
    private void shareSelected() {
        ArrayList<String> paths = new ArrayList<>();
        boolean shareGif = false;
        synchronized (selectedPictures) {
            for (int i = 0; i < selectedPictures.size(); i++) {
                ImageInfo imageInfo = selectedPictures.get(i);
                String path = imageInfo.getPath();
                if (FileHelper.fileExists(path)) {
                    paths.add(path);
                    if (i == 0) {
                        // indexOf(".gif") > 0 needs the extension somewhere after the first
                        // character of the path, e.g. "/a/b.gif" gives 4 and so true.
                        shareGif = path.indexOf(".gif") > 0 ? true : false;
                    }
                }
            }
        }
        if (paths.size() > 0) {
            if (shareGif) {
                MediaLauncher.sharePictures(getContext(), paths, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String packageName, String name, String text) {
                        // The tracked value joins the target package and, when given, the target
                        // name, e.g. package p and name n give local_p_n.
                        trackShare("local_" + packageName + (TextUtils.isEmpty(name) ? "" : "_" + name));
                        deselectAll();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public String transformPath(String packageName, String name) {
                        return ShareTextResolver.transformPath(this, packageName, name);
                    }
                });
            } else {
                MediaLauncher.shareImages(getContext(), paths, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String packageName, String name, String text) {
                        trackShare("local_" + packageName + (TextUtils.isEmpty(name) ? "" : "_" + name));
                        deselectAll();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public String transformPath(String packageName, String name) {
                        return ShareTextResolver.transformPath(this, packageName, name);
                    }
                });
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT).show();
            clearAll();
        }
    }

    /**
     * Missing files are dropped before the paths go to MediaLauncher.deletePhotos. trackDelete is
     * logged straight away, while the success or failure events come later through the listener.
     */
    private void deleteSelected() {
        ArrayList<String> paths = new ArrayList<>();
        synchronized (selectedPictures) {
            for (ImageInfo imageInfo : selectedPictures) {
                if (FileHelper.fileExists(imageInfo.getPath())) {
                    paths.add(imageInfo.getPath());
                }
            }
        }
        MediaLauncher.deletePhotos(getActivity(), paths, new DeleteCallbacks.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                trackDeleteSuccess();
            }

            @Override
            public void onDeleteFail() {
                trackDeleteFail();
            }
        });
        trackDelete();
    }

    /**
     * Matches by path against allPictures, then removes that same object from all three lists and
     * recounts the sections. The buttons and grid are refreshed even when no match is found.
     */
    private void removePicture(String path) {
        ImageInfo targetInfo = null;
        for (ImageInfo info : allPictures) {
            if (TextUtils.equals(path, info.getPath())) {
                targetInfo = info;
                break;
            }
        }
        if (targetInfo != null) {
            selectedPictures.remove(targetInfo);
            displayedPictures.remove(targetInfo);
            allPictures.remove(targetInfo);
            refreshTypeCounts();
        }
        updateSelectionState();
        notifyAdapterChanged();
    }

    /**
     * Takes the first ten picks in selection order and skips any whose file is gone, so fewer than
     * ten paths can result. For example, 12 picks with one missing file among the first ten give 9
     * paths. trackStitch is logged whether or not the activity starts.
     */
    private void stitchSelected() {
        ArrayList<String> paths = new ArrayList<>();
        // at most 10 pictures are stitched
        int available = selectedPictures.size() < 10 ? selectedPictures.size() : 10;
        synchronized (selectedPictures) {
            for (int i = 0; i < available; i++) {
                ImageInfo imageInfo = selectedPictures.get(i);
                if (FileHelper.fileExists(imageInfo.getPath())) {
                    paths.add(imageInfo.getPath());
                }
            }
        }
        if (paths.size() > 0) {
            PictureCompositionActivity.start(getContext(), paths, "pictureList");
        } else {
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT).show();
            clearAll();
        }
        trackStitch();
    }

    /**
     * Drops every cached list, including the selection, and reloads from storage; it is used when
     * none of the chosen files still exist.
     */
    private void clearAll() {
        allPictures.clear();
        displayedPictures.clear();
        selectedPictures.clear();
        typeCounts.clear();
        loadPictures();
    }

    /**
     * Three columns plus four margins (two outer edges and two gaps) fill the screen width, and
     * the height keeps the aspect of the design dimensions. For example, a width of 1080 with a
     * margin of 12 gives (1080-48)/3 = 344, and a 300x400 design gives 344*400/300 = 458 after
     * integer division.
     */
    private void loadDimens() {
        int screenWidth = DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int originWidth = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_width);
        int originHeight = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_height);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
        itemWidth = (screenWidth - 4 * itemMargin) / 3;
        itemHeight = itemWidth * originHeight / originWidth;
    }

    /**
     * The loading view is shown at once on the calling thread, and the scan then runs in the
     * background. Without storage permission it switches to the no-permission view and leaves the
     * lists as they were. Otherwise it rebuilds allPictures, recounts, re-applies the current
     * filter (which posts the adapter refresh), drops selections that no longer exist and updates
     * the buttons, in that order.
     */
    private void loadPictures() {
        showState(ViewState.LOADING);
        ThreadUtils.runInBackground(() -> {
            if (!com.dorvito.capturefree.recorder.base.andpermission.AndPermission.checkPermissions(PictureListFragment.this.getContext(),
                    com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE)) {
                ThreadUtils.runOnMainThread(() -> showState(ViewState.NO_PERMISSION));
                return;
            }
            List<MediaEntity> screenshotEntities = MediaScanner.loadScreenshots(PictureListFragment.this.getContext());
            PictureListFragment.this.allPictures.clear();
            for (MediaEntity e : screenshotEntities) {
                ImageInfo info = ImageInfoFactory.create(e);
                PictureListFragment.this.allPictures.add(info);
            }
            PictureListFragment.this.refreshTypeCounts();
            PictureListFragment.this.setFilterType(PictureListFragment.this.filterType);
            PictureListFragment.this.pruneSelection();
            PictureListFragment.this.updateSelectionState();
        });
    }

    /**
     * Always produces exactly four sections in the fixed order ALL, ORIGIN, EDIT, GIF, and the
     * header popup maps its clicked row straight to this index. ALL is the sum of the three typed
     * counts, e.g. 5 original, 2 edited and 1 GIF give 8, so an image of any other type is counted
     * nowhere.
     */
    private void refreshTypeCounts() {
        typeCounts.clear();
        int originCounts = 0, editCounts = 0, gifCounts = 0;
        for (ImageInfo imageInfo : allPictures) {
            if (imageInfo.getType() == ImageType.ORIGIN) {
                originCounts++;
            } else if (imageInfo.getType() == ImageType.EDIT) {
                editCounts++;
            } else if (imageInfo.getType() == ImageType.GIF) {
                gifCounts++;
            }
        }
        SectionInfo allSection = new SectionInfo();
        allSection.type = ImageType.ALL;
        allSection.count = originCounts + editCounts + gifCounts;
        allSection.order = 1;
        typeCounts.add(allSection);

        SectionInfo originSection = new SectionInfo();
        originSection.type = ImageType.ORIGIN;
        originSection.count = originCounts;
        originSection.order = 2;
        typeCounts.add(originSection);

        SectionInfo editSection = new SectionInfo();
        editSection.type = ImageType.EDIT;
        editSection.count = editCounts;
        editSection.order = 3;
        typeCounts.add(editSection);

        SectionInfo gifSection = new SectionInfo();
        gifSection.type = ImageType.GIF;
        gifSection.count = gifCounts;
        gifSection.order = 4;
        typeCounts.add(gifSection);

    }

    /**
     * Keeps only those picks that still equal an entry in allPictures, and keeps them in their
     * original order so the tile numbers stay consistent. The check is a nested scan, so its cost
     * grows with selection size times library size.
     */
    private void pruneSelection() {
        ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        for (ImageInfo selectedInfo : selectedPictures) {
            for (ImageInfo imageInfo : allPictures) {
                if (selectedInfo.equals(imageInfo)) {
                    imageInfos.add(selectedInfo);
                    break;
                }
            }
        }
        selectedPictures.clear();
        selectedPictures.addAll(imageInfos);
    }

    /**
     * Rebuilds displayedPictures from allPictures for the given type, with ALL letting everything
     * through. Entries equal to a current pick get their selected flag set again, because freshly
     * scanned objects start unselected.
     */
    private void setFilterType(ImageType filterType) {
        displayedPictures.clear();
        this.filterType = filterType;
        for (ImageInfo in : allPictures) {
            if (filterType == ImageType.ALL) {
                for (ImageInfo selectedInfo : selectedPictures) {
                    if (in.equals(selectedInfo)) {
                        in.setSelected(true);
                        break;
                    }
                }
                displayedPictures.add(in);
            } else if (in.getType() == filterType) {
                for (ImageInfo selectedInfo : selectedPictures) {
                    if (in.equals(selectedInfo)) {
                        in.setSelected(true);
                        break;
                    }
                }
                displayedPictures.add(in);
            }
        }
        // The comparator clamps the time difference to -1, 0 or 1 before the int cast, so large
        // millisecond gaps cannot overflow; rhs minus lhs puts newer pictures first. For example,
        // lhs 2000 and rhs 5000 give 3000, clamped to 1, so lhs sorts after rhs.
        Collections.sort(displayedPictures, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByCreateTime((ImageInfo) lhs, (ImageInfo) rhs);
            }

            private int compareByCreateTime(ImageInfo lhs, ImageInfo rhs) {
                return (int) Math.max(Math.min(rhs.getCreateTime() - lhs.getCreateTime(), 1), -1);
            }
        });
        // placeholder for the header row
        displayedPictures.add(0, new ImageInfo());
        notifyAdapterChanged();
    }

    /**
     * Always runs on the main thread. The first call attaches a new adapter, and later calls
     * refresh it. A size of 1 means only the header placeholder is left, so the grid stays visible
     * (keeping the filter header usable) with the empty view shown on top.
     */
    private void notifyAdapterChanged() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (adapter == null) {
                    adapter = new PictureAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (displayedPictures.size() == 1) {
                    showState(ViewState.HALF_EMPTY);
                } else {
                    showState(ViewState.NORMAL);
                }
            }
        });
    }

    /**
     * Maps each state to the four views: LOADING shows only the spinner, NORMAL only the grid,
     * HALF_EMPTY the grid plus the empty message, and NO_PERMISSION only the permission view.
     */
    private void showState(ViewState state) {
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility((state == ViewState.NORMAL || state == ViewState.HALF_EMPTY) ? View.VISIBLE : View.GONE);
        setEmptyVisible(state == ViewState.HALF_EMPTY);
        setNoPermissionVisible(state == ViewState.NO_PERMISSION);
    }

    /**
     * The empty view comes from a ViewStub inflated on first use; after that it is only shown or
     * hidden. The message is set on every show because it depends on the current filter.
     */
    private void setEmptyVisible(boolean visibale) {
        if (visibale) {
            if (emptyView == null) {
                emptyView = (DuEmptyView) ((ViewStub) rootView.findViewById(R.id.durec_empty_view)).inflate();
                emptyView.setIcon(R.drawable.durec_no_screenshots);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (filterType == ImageType.EDIT) {
                emptyView.setMessage(R.string.durec_picture_list_edit_empty);
            } else {
                emptyView.setMessage(R.string.durec_picture_list_empty);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stub is inflated on the first call even when the view is being hidden, since every
     * showState call reaches here, so noPermissionView is non-null after that.
     */
    private void setNoPermissionVisible(boolean visibale) {
        if (noPermissionView == null) {
            noPermissionView = (NoPermissionView) ((ViewStub) rootView.findViewById(R.id.durec_picture_no_permission_view)).inflate();
            noPermissionView.setButtonClickListener(v -> {
                // If permission has been granted outside this screen, the grant broadcast is sent
                // instead of asking again; otherwise the storage permission is requested with the
                // source tag local_picture.
                if (com.dorvito.capturefree.recorder.base.andpermission.AndPermission.checkPermissions(getContext(),
                        com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE)) {
                    PermissionRequester.sendStoragePermissionGranted(getContext());
                } else {
                    PermissionRequester.request(getContext(), null,
                            "local_picture", com.dorvito.capturefree.recorder.base.andpermission.Permissions.Group.STORAGE);
                }
            });
        }
        noPermissionView.setVisibility(visibale ? View.VISIBLE : View.GONE);
    }

    private void onStoragePermissionGranted() {
        Logger.log("PictureListFragment", "dypm storagePermissionGranted");
        loadPictures();
    }

    /**
     * Posted to the main thread because loadPictures calls it from a background thread. Share and
     * delete become active at one pick, and stitch at two.
     */
    private void updateSelectionState() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                shareButton.setSelected(selectedPictures.size() > 0);
                deleteButton.setSelected(selectedPictures.size() > 0);
                stitchButton.setSelected(selectedPictures.size() > 1);
                updateStitchLabel();
            }
        });
    }

    private void updateStitchLabel() {
        // The count shown is capped at 10, the same cap stitchSelected uses, e.g. 14 picks read as
        // 10 of 10.
        String selectedCount = String.valueOf(selectedPictures.size() < 10 ? selectedPictures.size() : 10);
        stitchButton.setText(getString(R.string.durec_picture_list_stitch, selectedCount, String.valueOf(10)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorvito.screen.recorder.action.CLEAR_BTN_STATE");
        intentFilter.addAction("com.dorvito.screen.recorder.action.ADD_NEW_IMAGE");
        intentFilter.addAction("com.dorvito.screen.recorder.action.REMOVE_IMAGE");
        intentFilter.addAction("action_storage_permission_granted");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Clears the flag only on displayed entries; a hidden entry that keeps a stale flag is reset
     * when it is next bound, because bind finds it missing from selectedPictures.
     */
    private void deselectAll() {
        if (displayedPictures == null || selectedPictures == null) {
            return;
        }
        for (ImageInfo out : displayedPictures) {
            for (ImageInfo selectedInfo : selectedPictures) {
                if (out.equals(selectedInfo)) {
                    out.setSelected(false);
                    break;
                }
            }
        }
        selectedPictures.clear();
        updateSelectionState();
        notifyAdapterChanged();
    }

    /**
     * Ignored until the adapter exists. The file is scanned in the background, and if it yields no
     * entity nothing is added. The new picture is inserted just under the header without
     * re-sorting, which puts it first among the newest, and only when it matches the current
     * filter; it always goes into allPictures and the counts.
     */
    private void addPicture(String path) {
        if (adapter == null || recyclerView == null) {
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Drops an existing entry with the same GIF path so that a rewritten GIF does not
                // appear twice.
                removeFromLists(path);
                MediaEntity entity = MediaScanner.buildScreenshotEntity(getContext(), new File(path));
                if (entity == null) {
                    return;
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        ImageInfo newChild = ImageInfoFactory.create(entity);
                        allPictures.add(newChild);
                        refreshTypeCounts();

                        if (filterType == ImageType.ALL || filterType == newChild.getType()) {
                            // Puts the header back first if the list is empty, so index 1 is
                            // always valid for the insert.
                            if (displayedPictures.size() == 0) {
                                displayedPictures.add(0, new ImageInfo());
                            }
                            displayedPictures.add(1, newChild);
                            // Rebinds the header so its count label shows the new total.
                            adapter.notifyItemChanged(0);
                            adapter.notifyItemInserted(1);
                            showState(ViewState.NORMAL);
                            recyclerView.scrollToPosition(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Acts only on paths ending in .gif and does nothing when the path is not in allPictures. The
     * row index is found before removal so that the adapter can be told exactly which row
     * disappeared.
     */
    private void removeFromLists(String path) {
        if (!path.endsWith(".gif")) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ImageInfo toDeleteInfo = null;
                for (int index = 0; index < allPictures.size(); index++) {
                    ImageInfo size = allPictures.get(index);
                    if (TextUtils.equals(path, size.getPath())) {
                        toDeleteInfo = size;
                        break;
                    }
                }
                if (toDeleteInfo == null) {
                    return;
                }

                int position = -1;
                for (int index = 0; index < displayedPictures.size(); index++) {
                    ImageInfo size = displayedPictures.get(index);
                    if (TextUtils.equals(path, size.getPath())) {
                        position = index;
                        break;
                    }
                }
                allPictures.remove(toDeleteInfo);
                displayedPictures.remove(toDeleteInfo);
                if (position != -1) {
                    adapter.notifyItemRemoved(position);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * HALF_EMPTY means the grid holds only its header row.
     */
    private enum ViewState {
        LOADING, NORMAL, HALF_EMPTY, NO_PERMISSION
    }

    /**
     * Holds one row of the header popup: the type it filters on and how many pictures have that
     * type.
     */
    class SectionInfo {
        public ImageType type;
        public int count;
        public int order;
    }

    // the header row spans the whole grid width
    class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Before any adapter exists, every position is given the full width of 3.
            if (adapter == null) {
                return 3;
            }
            return adapter.getItemViewType(position) == 0 ? 3 : 1;
        }
    }

    /**
     * Position 0 is always the header (view type 0), and every other position reads
     * displayedPictures at the same index, which works because index 0 of that list is the header
     * placeholder.
     */
    class PictureAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new HeaderViewHolder(inflater.inflate(R.layout.durec_list_head_item, parent, false));
            } else {
                return new PictureViewHolder(inflater.inflate(R.layout.durec_picture_list_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((HeaderViewHolder) holder).bind();
            } else {
                ImageInfo imageInfo = displayedPictures.get(position);
                ((PictureViewHolder) holder).bind(imageInfo);
            }
        }

        @Override
        public int getItemCount() {
            return displayedPictures.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView orderText;
            View tickView, gifMark;

            /**
             * Forces the image to the tile size from loadDimens so that every cell matches the
             * grid spacing.
             */
            PictureViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.durec_picture_list_image);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                imageView.setLayoutParams(params);
                orderText = (TextView) itemView.findViewById(R.id.durec_picture_list_order);
                tickView = itemView.findViewById(R.id.durec_picture_list_tick);
                gifMark = itemView.findViewById(R.id.durec_gif_mark);
                tickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stale clicks with NO_POSITION are ignored. The whole list is rebound
                        // afterwards because removing one pick renumbers all later ones, e.g.
                        // picks A, B, C shown as 1, 2, 3 become B as 1 and C as 2 after A is
                        // removed.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            ImageInfo info = displayedPictures.get(adapterPosition);
                            if (info.isSelected()) {
                                deselect(info);
                                trackCheckboxCancel();
                            } else {
                                select(info);
                                trackCheckboxClick();
                            }
                        }
                        updateSelectionState();
                        notifyDataSetChanged();
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The preview list takes every displayed entry with a non-empty path. The
                        // start index subtracts one to allow for the header at position 0, which
                        // assumes the header entry is the one left out of the list.
                        ArrayList<String> paths = new ArrayList<>();
                        for (ImageInfo im : displayedPictures) {
                            if (im != null && !TextUtils.isEmpty(im.getPath())) {
                                paths.add(im.getPath());
                            }
                        }
                        if (paths.size() > 0) {
                            ImagePreview.builder()
                                    .setPathList(paths)
                                    .setCurrentItem(adapterPosition > 0 ? adapterPosition - 1 : 0)
                                    .start(getActivity());

                            trackPreview();
                        }
                        ImageInfo imageInfo = displayedPictures.get(adapterPosition);
                        if (imageInfo != null && imageInfo.getType() == ImageType.GIF) {
                            Analytics.logKeyValue("record_details", "gif_click", "local");
                        }
                    }
                });
            }

            void bind(ImageInfo info) {
                if (isAdded()) {
                    // The create time is used as the Glide cache signature, so a file rewritten at
                    // the same path with a new time is loaded again instead of coming from the
                    // cache.
                    ImageLoader.with(getContext())
                            .asBitmap()
                            .load(info.getPath())
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(info.getCreateTime())))
                                    .centerCrop()
                                    .placeholder(appstacks.message.R.drawable.action_menu_presenter)
                                    .error(appstacks.message.R.drawable.action_menu_presenter))
                            .into(imageView);
                }

                // The number shown is the entry's 1-based place in selectedPictures. If the flag
                // is set but the entry is no longer picked, the flag is cleared here and no number
                // is shown.
                if (info.isSelected()) {
                    int index = selectedPictures.indexOf(info);
                    if (index == -1) {
                        orderText.setSelected(false);
                        orderText.setText("");
                        info.setSelected(false);
                    } else {
                        orderText.setSelected(true);
                        String order = String.valueOf(index + 1);
                        orderText.setText(order);
                    }
                } else {
                    orderText.setSelected(false);
                    orderText.setText("");
                }
                gifMark.setVisibility(info.getType() == ImageType.GIF ? View.VISIBLE : View.GONE);
            }

            /**
             * Appending keeps picks in the order they were made, so the newest pick gets the
             * highest number.
             */
            private void select(ImageInfo info) {
                info.setSelected(true);
                selectedPictures.add(info);
            }

            /**
             * Removal uses equals rather than identity, so a pick still matches after a reload has
             * replaced its object.
             */
            private void deselect(ImageInfo info) {
                info.setSelected(false);
                ImageInfo toRemove = null;
                for (ImageInfo sel : selectedPictures) {
                    if (sel.equals(info)) {
                        toRemove = sel;
                        break;
                    }
                }
                if (toRemove != null) {
                    selectedPictures.remove(toRemove);
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView directoryNameText;
            View directoryView, divider;

            DirectoryAdapter directoryAdapter;
            ListPopupWindow directoryPopup;

            /**
             * The divider starts invisible, is shown while the popup is open and is hidden again
             * by the popup's dismiss listener.
             */
            HeaderViewHolder(View itemView) {
                super(itemView);
                directoryView = itemView.findViewById(R.id.durec_list_select_dir);
                directoryNameText = (TextView) itemView.findViewById(R.id.durec_list_select_dir_name);
                divider = itemView.findViewById(R.id.durec_list_divider);
                divider.setAlpha(0f);

                directoryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup must exist before isShowing is called, and showPopup builds it
                        // on the first click; each click then toggles it open or closed.
                        showPopup();
                        if (directoryPopup.isShowing()) {
                            directoryPopup.dismiss();
                        } else {
                            directoryPopup.show();
                            divider.setAlpha(1f);
                        }
                    }
                });
            }

            /**
             * Looks up the count of the current filter's section, and uses 0 if none matches.
             */
            void bind() {
                int count = 0;
                for (SectionInfo dir : typeCounts) {
                    if (dir.type == filterType) {
                        count = dir.count;
                        break;
                    }
                }
                directoryNameText.setText(formatLabel(filterType, count));
            }

            /**
             * Chooses the singular string when the count is at most 1 and the plural otherwise,
             * except for EDIT, which has one string for all counts. A type outside the four gives
             * an empty label.
             */
            private String formatLabel(ImageType filterType, int count) {
                String label = "";
                String content = TimeUtil.formatNumber(count, appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);
                if (filterType == ImageType.ALL) {
                    if (count <= 1) {
                        label = getString(R.string.durec_picture_list_count, content);
                    } else {
                        label = getString(R.string.durec_picture_list_counts, content);
                    }
                } else if (filterType == ImageType.ORIGIN) {
                    if (count <= 1) {
                        label = getString(R.string.durec_picture_list_origin_count, content);
                    } else {
                        label = getString(R.string.durec_picture_list_origin_counts, content);
                    }
                } else if (filterType == ImageType.EDIT) {
                    label = getString(R.string.durec_picture_list_edit_counts, content);
                } else if (filterType == ImageType.GIF) {
                    if (count <= 1) {
                        label = getString(appstacks.message.R.string.TextAppearance_AppCompat_Light_SearchResult_Title, content);
                    } else {
                        label = getString(appstacks.message.R.string.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large, content);
                    }
                }
                return label;
            }

            /**
             * Builds the popup only once, anchored below the divider and as wide as its parent.
             * Later calls just refresh the rows so that they show current counts.
             */
            private void showPopup() {
                if (directoryPopup == null) {
                    directoryAdapter = new DirectoryAdapter();
                    directoryPopup = new ListPopupWindow(getActivity());
                    directoryPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    directoryPopup.setAnchorView(divider);
                    directoryPopup.setAdapter(directoryAdapter);
                    directoryPopup.setModal(true);
                    directoryPopup.setBackgroundDrawable(new BitmapDrawable());
                    directoryPopup.setDropDownGravity(Gravity.BOTTOM);
                    directoryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Row positions match the fixed section order in typeCounts, so
                            // picking a row applies that type's filter; a GIF pick is filtered but
                            // sends no tracking event.
                            SectionInfo se = typeCounts.get(position);
                            ImageType type = se.type;
                            setFilterType(type);
                            directoryPopup.dismiss();
                            if (type == ImageType.ALL) {
                                trackAction("allscr_click");
                            } else if (type == ImageType.ORIGIN) {
                                trackAction("originalscr_click");
                            } else if (type == ImageType.EDIT) {
                                trackAction("editedscr_click");
                            }
                        }
                    });
                    directoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            divider.setAlpha(0f);
                        }
                    });
                } else {
                    directoryAdapter.notifyDataSetChanged();
                }
            }


            /**
             * Lists typeCounts as it is, one row per section, in the order refreshTypeCounts
             * builds it.
             */
            class DirectoryAdapter extends BaseAdapter {

                @Override
                public Object getItem(int position) {
                    return getItemAt(position);
                }

                @Override
                public int getCount() {
                    return typeCounts.size();
                }

                public SectionInfo getItemAt(int position) {
                    return typeCounts.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // SectionInfo does not override hashCode, so this id is the object's identity
                    // hash and changes whenever the sections are rebuilt.
                    return typeCounts.get(position).hashCode();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row reuses the holder stored in its tag, so findViewById runs
                    // only once per row view.
                    DirectoryItemHolder holder = null;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                        holder = new DirectoryItemHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (DirectoryItemHolder) convertView.getTag();
                    }
                    holder.bind(typeCounts.get(position));
                    return convertView;
                }

                private class DirectoryItemHolder {
                    TextView countText;

                    DirectoryItemHolder(View itemView) {
                        countText = (TextView) itemView.findViewById(R.id.durec_head_item_count);
                    }

                    void bind(SectionInfo dir) {
                        countText.setText(formatLabel(dir.type, dir.count));
                    }
                }
            }
        }

    }

    /**
     * Spreads the four outer and inner margins over three columns so each cell gets the same total
     * width. With a spacing of 12 and 3 spans the per-span step is 4, and columns 0, 1 and 2 get
     * left and right offsets of 12 and 4, 8 and 8, and 4 and 12. That makes each gap between
     * columns 12 and each cell's sum 16, as loadDimens assumes.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int spanCount;
        private int spacingPerSpan;
        /**
         * Positions 1 to 3 make up the first row of pictures below the header, and only they get
         * top spacing.
         */
        private int topRowLimit = 4;

        GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
            spacingPerSpan = spacing / spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = params.getViewLayoutPosition();
            int spanStart = 0, spanSize = 1;
            if (params instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) params;
                spanSize = lp.getSpanSize();
                spanStart = lp.getSpanIndex();
            }
            // Layout data outside the valid span range gets no offsets.
            if (spanSize < 1 || spanStart < 0 || spanSize > spanCount) {
                return;
            }

            // the header row gets no spacing
            if (position == 0) {
                return;
            }

            outRect.left = spacing - spacingPerSpan * spanStart;
            outRect.right = spacingPerSpan * (spanStart + spanSize - 1) + spacingPerSpan;
            if (position < topRowLimit) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    @Override
    public String getPageName() {
        return "\u672c\u5730\u622a\u56fe\u9875\u9762";
    }

    /**
     * Each tracking helper logs one event under the local_images category, and trackAction passes
     * no value with the event.
     */
    private void trackCheckboxClick() {
        trackAction("checkbox_click");
    }

    private void trackCheckboxCancel() {
        trackAction("checkbox_cancel");
    }

    private void trackStitch() {
        Analytics.logKeyValue("local_images", "stitch_image", "local");
    }

    private void trackPreview() {
        Analytics.logKeyValue("local_images", "preview_image", "local");
    }

    private void trackAction(String action) {
        Analytics.logKeyValue("local_images", action, null);
    }

    private void trackDelete() {
        Analytics.logKeyValue("local_images", "delete_image", "local");
    }

    private void trackDeleteSuccess() {
        Analytics.logKeyValue("local_images", "delete_image_success", "local");
    }

    private void trackDeleteFail() {
        Analytics.logKeyValue("local_images", "delete_image_fail", "local");
    }

    private void trackShare(String propValue) {
        Analytics.logKeyValue("local_images", "share_image", propValue);
    }
}
