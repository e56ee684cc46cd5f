/*
 * Shows a horizontal strip of background picture choices over a centered progress spinner, and
 * tracks at most one selected entry. setMode picks the source, and loadRecommendedPicture then
 * builds the list off the UI thread and installs it on the UI thread. The list holds bundled
 * drawables plus an optional blurred video frame, or up to ten newest local JPEGs behind an add
 * tile. Tapping a tile toggles its selection and notifies the OnSelectedListener, while the add
 * tile launches a media picker. cropAndAddPicture inserts and selects a cropped bitmap, and all of
 * these share the pictures list and selectedPicture.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import appstacks.message.R;

import com.bumptech.glide.Glide;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BgPictureView extends FrameLayout {

    private RecyclerView recyclerView;
    private PictureAdapter adapter;
    /**
     * Entries the adapter reads; replaced wholesale by loadRecommendedPicture and edited in place
     * by cropAndAddPicture and the selection methods.
     */
    private ArrayList<PictureItem> pictures = new ArrayList<>();
    /**
     * The selected entry or null; after a load it can be the caller's item passed to
     * loadRecommendedPicture rather than the list entry that carries the selected flag.
     */
    private PictureItem selectedPicture;
    /**
     * Null until setMode is called; with a null mode rebuildPictureList matches neither branch and
     * returns an empty list.
     */
    private SourceMode mode;
    private ProgressBar progressBar;
    private OnSelectedListener listener;

    /**
     * Drawables offered in RECOMMENDED mode, shown in this order.
     */
    private int[] recommendedResIds = new int[]{
            R.drawable.native_ad_content_layout, R.drawable.native_ad_cta_btn,
            com.dorvito.capturefree.recorder.R.drawable.dure_background_picture_3, R.drawable.native_ad_icon_card_view,
            R.drawable.native_ad_icon_view, R.drawable.native_ad_media_view,
            R.drawable.native_ad_root_layout, com.dorvito.capturefree.recorder.R.drawable.dure_background_picture_8,
            R.drawable.native_ad_title_view, R.drawable.native_ad_content_top_layout
    };
    private Context context;

    public BgPictureView(Context context) {
        this(context, null);
    }

    public BgPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so the child views exist before any other method can
     * run.
     */
    public BgPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);

        // The list is added before the spinner, so the spinner draws on top of it.
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // 20dp is converted to pixels for the current screen, e.g. 40px at a density of 2.0.
        LayoutParams params = new LayoutParams(dpToPx(20), dpToPx(20));
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    /**
     * Returns a new list for the current mode. When an entry matches the item passed in, it
     * is marked selected and selectedPicture is set to that passed-in item, not to the new copy.
     * In LOCAL mode, only regular files ending in ".jpg" are listed.
     */
    private ArrayList<PictureItem> rebuildPictureList(PictureItem item) {
        ArrayList<PictureItem> pictures = new ArrayList<>();
        if (mode == SourceMode.RECOMMENDED) {
            for (int resId : recommendedResIds) {
                PictureItem pictureItem = new PictureItem();
                pictureItem.type = PictureItem.TYPE_RES;
                pictureItem.resId = resId;
                if (item != null && item.type == PictureItem.TYPE_RES && item.resId == resId) {
                    pictureItem.selected = true;
                    selectedPicture = item;
                }
                pictures.add(pictureItem);
            }
        } else if (mode == SourceMode.LOCAL) {
            ArrayList<PictureItem> locals = new ArrayList<>();
            // A listing of null or zero length is skipped; File.listFiles returns null when the
            // path is not a readable directory.
            for (String dir : RecordingPaths.BackgroundPicturePaths.listBackgroundPictureDirs()) {
                if (TextUtils.isEmpty(dir)) {
                    continue;
                }
                File[] files = new File(dir).listFiles();
                if (files == null || files.length <= 0) {
                    continue;
                }
                for (File f : files) {
                    String localPath = f.getAbsolutePath();
                    if (f.isFile() && localPath.endsWith(".jpg")) {
                        PictureItem pictureItem = new PictureItem();
                        pictureItem.type = PictureItem.TYPE_LOCAL_URI;
                        pictureItem.path = localPath;
                        // The modification time is only used by the newest-first sort below.
                        pictureItem.time = new File(localPath).lastModified();
                        if (item != null && item.type == PictureItem.TYPE_LOCAL_URI &&
                                TextUtils.equals(item.path, localPath)) {
                            pictureItem.selected = true;
                            selectedPicture = item;
                        }
                        locals.add(pictureItem);
                    }
                }
            }

            // 按照更新时间排序，取10个时间最近的
            Collections.sort(locals, new Comparator<PictureItem>() {
                @Override
                public int compare(PictureItem o1, PictureItem o2) {
                    if (o1.type == PictureItem.TYPE_ADD || o2.type == PictureItem.TYPE_ADD) {
                        return 1;
                    }
                    return (int) Math.max(Math.min(o2.time - o1.time, 1), -1);
                }
            });

            // Takes the first ten entries after sorting, i.e. the ten most recently modified
            // files; o always equals i.
            for(int i = 0, o=0; i<locals.size() && o< 10; ++i, ++o) {
                PictureItem pictureItem = locals.get(i);
                pictures.add(pictureItem);
            }
            locals.clear();

            PictureItem addItem = new PictureItem();
            addItem.type = PictureItem.TYPE_ADD;
            // In LOCAL mode the add tile sits at index 0, ahead of every file tile.
            pictures.add(0, addItem);
        }
        return pictures;
    }

    /**
     * Creates and attaches the adapter on first use; later a full rebind is enough because the
     * adapter reads the current pictures field on every call.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new PictureAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMode(SourceMode mode) {
        this.mode = mode;
    }

    /**
     * path and time are only used in RECOMMENDED mode, to grab a video frame for the blurred tile;
     * item, if non-null, is the entry to show as selected. The spinner stays visible until the
     * rebuilt list is installed on the UI thread.
     */
    public void loadRecommendedPicture(String path, long time, PictureItem item) {
        progressBar.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<PictureItem> built = rebuildPictureList(item);
                // The blurred tile is prepended at index 0, ahead of the drawables, only when a
                // frame could be read.
                if (mode == SourceMode.RECOMMENDED) {
                    Bitmap bitmap = createBlurredBackground(path, time);
                    if (bitmap != null) {
                        PictureItem pictureItem = new PictureItem();
                        pictureItem.type = PictureItem.TYPE_BLUR;
                        pictureItem.bitmap = bitmap;
                        // Blur tiles are matched by type alone, since every load makes a fresh
                        // bitmap that cannot be compared.
                        if (item != null && item.type == PictureItem.TYPE_BLUR) {
                            pictureItem.selected = true;
                            selectedPicture = item;
                        }
                        built.add(0, pictureItem);
                    }
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new list is assigned on the UI thread, where the adapter reads it,
                        // right before the rebind.
                        pictures = built;
                        progressBar.setVisibility(View.GONE);
                        refreshAdapter();
                    }
                });
            }
        });
    }

    public PictureItem getSelectPicture() {
        return selectedPicture;
    }

    /**
     * Opens the crop dialog on the given image. A non-null crop clears the old selection and
     * inserts a TYPE_USER tile, already selected, at index 1 (index 0 on an empty list), so a
     * leading add or blur tile stays first. The listener is told at once. A null crop only shows a
     * toast.
     */
    public void cropAndAddPicture(String path) {
        CropPictureDialog dialog = new CropPictureDialog(context);
        dialog.loadSource(path);
        dialog.setCropCallback(new CropPictureDialog.CropCallback() {
            @Override
            public void onCrop(Bitmap bitmap) {
                if (bitmap != null) {
                    int position = 0;
                    clearSelection(true);
                    PictureItem pictureItem = new PictureItem();
                    pictureItem.type = PictureItem.TYPE_USER;
                    pictureItem.selected = true;
                    pictureItem.bitmap = bitmap;
                    if (pictures.size() > 0) {
                        position = 1;
                    }

                    // With more than ten entries the last one is dropped first; e.g. 11 entries
                    // become 10, then the insert makes 11 again, so repeated crops never grow the
                    // list past that.
                    if (pictures.size() > 10) {
                        pictures.remove(pictures.size() - 1);
                    }
                    pictures.add(position, pictureItem);
                    if (adapter != null) {
                        adapter.notifyItemInserted(position);
                    }
                    selectedPicture = pictureItem;
                    if (listener != null) {
                        listener.onPictureSelected(BgPictureView.this, pictureItem);
                    }
                } else {
                    ToastUtils.show(R.string.Widget_AppCompat_Light_ActionButton);
                }
            }
        });
        dialog.show();
    }

    /**
     * Does nothing before the first adapter exists. Pass false when the caller rebinds itself, as
     * selectItemAt does.
     */
    public void clearSelection(boolean refresh) {
        if (pictures == null || adapter == null) {
            return;
        }
        for (PictureItem pictureItem : pictures) {
            pictureItem.selected = false;
        }
        selectedPicture = null;
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no frame can be read or the frame has no positive size; otherwise a
     * blurred 16:9 centre crop of the frame.
     */
    private Bitmap createBlurredBackground(String srcPath, long startTime) {
        Bitmap frameBitmap;
        Bitmap blurredBitmap = null;
        // The frame is taken at half of startTime.
        frameBitmap = FileHelper.getVideoFrame(srcPath, startTime / 2);
        if (frameBitmap != null) {
            int width = frameBitmap.getWidth();
            int height = frameBitmap.getHeight();
            if (width > 0 && height > 0) {
                // cut the largest centered 16:9 region out of the frame
                float widthScale = 16f / width;
                float heightScale = 9f / height;
                float scale = Math.max(widthScale, heightScale);
                int w = (int) (16f / scale);
                int h = (int) (9f / scale);
                int x = (width - w) / 2;
                int y = (height - h) / 2;

                int[] iamgePixels = new int[w * h];
                frameBitmap.getPixels(iamgePixels, 0, w, x, y, w, h);
                Bitmap bitmap = Bitmap.createBitmap(iamgePixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
                // The blur result is kept and returned, while the full frame and the cropped copy
                // are recycled once it is made.
                blurredBitmap = BitmapUtils.blur(bitmap, 30);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (!frameBitmap.isRecycled()) {
                frameBitmap.recycle();
            }
        }
        return blurredBitmap;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, this.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Bundled and blur tiles are reported with their position, the add tile as "new", and local or
     * cropped tiles as "old".
     */
    private void reportPick(int type, int position) {
        if (type == PictureItem.TYPE_RES || type == PictureItem.TYPE_BLUR) {
            TrimDetailsReport.reportImageRecommendClick(String.valueOf(position));
        } else if (type == PictureItem.TYPE_ADD) {
            TrimDetailsReport.reportImageLocalAdd("new");
        } else {
            TrimDetailsReport.reportImageLocalAdd("old");
        }
    }

    /**
     * The adapter holds no copy of the list and reads the outer pictures field on every call.
     */
    private class PictureAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PictureViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(com.dorvito.capturefree.recorder.R.layout.durec_add_picture_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PictureItem item = pictures.get(position);
            ((PictureViewHolder) holder).bind(item);
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Each holder keeps the item it was last bound to, and its click handler acts on that item.
     */
    class PictureViewHolder extends RecyclerView.ViewHolder {
        private View pictureContainer;
        private View addIcon;
        private ImageView pictureView;
        private ImageView selectIcon;

        private PictureItem item;

        PictureViewHolder(View itemView) {
            super(itemView);
            pictureContainer = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.recommended_picture_container);
            addIcon = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.add_icon);
            pictureView = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.recommended_picture);
            selectIcon = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.select_icon);
            pictureContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while the position is pending (NO_POSITION) or before the first bind
                    // are ignored.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION || item == null) {
                        return;
                    }
                    // The add tile opens the picker without touching the selection. Any other tile
                    // toggles: selecting one clears every other flag first, and tapping the
                    // selected one clears it.
                    if (item.type == PictureItem.TYPE_ADD) {
                        openPictureChooser();
                    } else {
                        if (!item.selected) {
                            selectItemAt(adapterPosition);
                            if (listener != null) {
                                listener.onPictureSelected(BgPictureView.this, item);
                            }
                        } else {
                            clearItemSelection();
                            if (listener != null) {
                                listener.onSelectionCleared(BgPictureView.this);
                            }
                        }
                        // A full rebind is needed because the check mark can change on two tiles,
                        // the old selection and the new one.
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(adapterPosition);
                    }

                    // Reported for every accepted tap, including add-tile taps and deselections.
                    reportPick(item.type, adapterPosition);
                }
            });
        }

        private void selectItemAt(int adapterPosition) {
            // Clears every flag without a rebind; the click handler rebinds after this returns.
            clearSelection(false);
            item.selected = true;
            selectedPicture = pictures.get(adapterPosition);
        }

        private void clearItemSelection() {
            item.selected = false;
            selectedPicture = null;
        }

        /**
         * The add tile shows only the add icon. Blur and cropped tiles set their bitmap directly,
         * while drawable and file tiles load through Glide.
         */
        void bind(PictureItem item) {
            this.item = item;
            updateViewVisibility(item.type);

            if (item.type == PictureItem.TYPE_BLUR) {
                pictureView.setImageBitmap(item.bitmap);
            } else if (item.type == PictureItem.TYPE_RES) {
                Glide.with(getContext()).load(item.resId).into(pictureView);
            } else if (item.type == PictureItem.TYPE_LOCAL_URI) {
                Glide.with(getContext()).load(item.path).into(pictureView);
            } else if (item.type == PictureItem.TYPE_USER) {
                pictureView.setImageBitmap(item.bitmap);
            }
            selectIcon.setSelected(item.selected);
        }

        private void updateViewVisibility(int type) {
            addIcon.setVisibility(type == PictureItem.TYPE_ADD ? View.VISIBLE : View.GONE);
            pictureView.setVisibility(type != PictureItem.TYPE_ADD ? View.VISIBLE : View.GONE);
            selectIcon.setVisibility(type != PictureItem.TYPE_ADD ? View.VISIBLE : View.GONE);
        }

        /**
         * The pick result goes to the hosting Activity under request code 1000, limited to one
         * item with no camera, GIFs or preview. The cast throws if this view's context is not an
         * Activity.
         */
        private void openPictureChooser() {
            MediaPicker.Builder builder = MediaPicker.newBuilder();
            builder.setShowCamera(false)
                    .setMediaType(2).setShowGif(false)
                    .setPreviewEnabled(false).setMaxCount(1)
                    .start(((Activity)(getContext())), 1000);
        }
    }

    /**
     * Which fields apply depends on type: resId for TYPE_RES, path and time for TYPE_LOCAL_URI,
     * and bitmap for TYPE_BLUR and TYPE_USER. TYPE_ADD uses none of them.
     */
    public static class PictureItem {
        public static final int TYPE_ADD = 0;
        public static final int TYPE_BLUR = 1;
        public static final int TYPE_RES = 2;
        public static final int TYPE_LOCAL_URI = 3;
        public static final int TYPE_USER = 4;

        public int type;
        public boolean selected = false;
        public int resId;
        public String path;
        public long time;
        public Bitmap bitmap;
    }

    public enum SourceMode {
        RECOMMENDED, LOCAL
    }

    /**
     * onPictureSelected fires on a tile tap or a successful crop; onSelectionCleared fires only
     * when an already selected tile is tapped again.
     */
    public interface OnSelectedListener {
        void onPictureSelected(BgPictureView view, PictureItem pictureItem);
        void onSelectionCleared(BgPictureView view);
    }
}
