/*
 * Shows a horizontal row of intro or outro choices: a leading "+" entry, at most one entry for a
 * picture the user picked, and one entry per template the caller supplies. Callers set mode,
 * orientation and the listener, then pass the template list. A posted task then applies one
 * selection source in priority order: a named template, then a pending picture, then the first
 * template as recommended. After that it builds or refreshes the adapter. Clicking "+" opens the
 * media picker, and showPreviewDialog turns a chosen picture into the picture entry; every
 * selection change reaches OnSelectedListener.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import appstacks.message.R;

import com.bumptech.glide.Glide;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.IntroOutroTemplate;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InOutroPickerView extends FrameLayout {
    private RecyclerView recyclerView;
    /**
     * Read when templates are added to choose the landscape or portrait thumbnail, so
     * setOrientation has to run before setTemplateInfoList to take effect on thumbnails.
     */
    private boolean landscape = true;
    //第一项为“+”
    private ArrayList<TemplateItem> items = new ArrayList<>();

    private PictureAdapter adapter;
    private OnSelectedListener listener;
    private Context context;
    /**
     * 0 is treated as intro and any other value as outro, both in reports and in the picker
     * request code (1000 versus 1001).
     */
    private int mode;
    /**
     * Name to preselect; it is applied only once the list holds at least one entry besides "+".
     */
    private String templateName;
    /**
     * Together with pendingBitmap, a picture handed in from outside; both must be set (non-empty
     * path, non-null bitmap) for it to be used.
     */
    private String pendingName;
    private Bitmap pendingBitmap;
    private boolean recommendReady = false;

    /**
     * Item the view last marked as chosen; null after clearSelection or a deselecting click.
     */
    private TemplateItem selectedItem;

    public InOutroPickerView(Context context) {
        this(context, null);
    }

    public InOutroPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InOutroPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initRecyclerView();
    }

    private void initRecyclerView() {
        this.recyclerView = new RecyclerView(context);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        this.addView(this.recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Adds one TEMPLATE item per entry, then inserts the PLUS item at index 0 so "+" leads; e.g.
     * templates [A, B] give [PLUS, A, B], and a null list gives just [PLUS].
     */
    private void addTemplates(List<IntroOutroTemplate> templates) {
        if (templates != null) {
            for (IntroOutroTemplate i : templates) {
                TemplateItem item = new TemplateItem();
                item.kind = TemplateItem.ITEM_KIND_TEMPLATE;

                item.thumbnailUrl = landscape ? i.landscapeThumbnail : i.portraitThumbnail;
                item.templateName = i.name;

                items.add(item);
            }
        }
        TemplateItem item = new TemplateItem();
        item.kind = TemplateItem.ITEM_KIND_PLUS;

        items.add(0, item);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOrientation(boolean isLandscape) {
        landscape = isLandscape;
    }

    /**
     * Items are added at once, but selection is deferred through ThreadUtils.post; the else-if
     * chain applies only one source, so with both templateName "a" and a pending picture set, only
     * template "a" is selected.
     */
    public void setTemplateInfoList(List<IntroOutroTemplate> templates) {
        addTemplates(templates);
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (hasNamedTemplate()) {
                    selectTemplateByName();
                } else if (hasPendingPicture()) {
                    selectPendingPicture();
                } else if (hasRecommended()) {
                    selectRecommended();
                }
                // Runs whether or not anything was selected, so the first call here creates and
                // attaches the adapter.
                refreshAdapter();
            }
        });
    }

    /**
     * The first call attaches a new adapter; later calls force a full rebind. Until this first
     * runs, the adapter is null and item changes elsewhere go unannounced to the RecyclerView.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new PictureAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the crop dialog for the picked file, passing the inverted orientation flag and whether
     * this is intro mode. A non-null result becomes the selected picture entry with the listener's
     * preview flag true. A null result shows a toast instead. The adjust report is sent in both
     * cases.
     */
    public void showPreviewDialog(final String path, int videoWidth, int videoHeight) {
        SelectPartPictureDialog dialog = new SelectPartPictureDialog(context);
        dialog.show(path, !landscape, mode == 0, videoWidth, videoHeight);
        dialog.setListener(new SelectPartPictureDialog.PartPictureListener() {
            @Override
            public void onPartSelected(Bitmap bitmap) {
                if (bitmap != null) {
                    // Clears every other mark first, with a redraw, so the new picture ends up the
                    // only selected item.
                    clearSelection(true);
                    addSelectedPicture(path, bitmap, true);
                } else {
                    ToastUtils.show(R.string.ThemeOverlay_MaterialComponents_Dark);
                }

                //生成报告
                if(mode == 0) {
                    TrimDetailsReport.reportIntroOutroAdjustOk("intro");
                } else {
                    TrimDetailsReport.reportIntroOutroAdjustOk("outro");
                }
            }
        });
        dialog.show();
    }

    /**
     * Reuses the first PICTURE item if one exists, otherwise inserts a new one at index 1, right
     * after "+" (index 0 if the list is empty); e.g. [PLUS, A, B] becomes [PLUS, P, A, B]. The
     * matching notify call keeps the RecyclerView in step with the list.
     */
    private void addSelectedPicture(String path, Bitmap bitmap, boolean needScrollAndCallback) {
        int index = 0;
        TemplateItem target = null;
        //先查找是否已有存在，有则重复使用
        for (TemplateItem item : items) {
            if (item.kind == TemplateItem.ITEM_KIND_PICTURE) {
                target = item;
                break;
            }
        }
        if (items.size() > 0) {
            index = 1;
        }

        boolean inserted = false;
        if (target == null) {
            target = new TemplateItem();
            items.add(index, target);
            inserted = true;
        }
        target.kind = TemplateItem.ITEM_KIND_PICTURE;
        target.selected = true;
        target.bitmap = bitmap;
        target.pictureName = path;
        // With no adapter yet, the change is picked up when refreshAdapter first creates it.
        if (adapter != null) {
            if (inserted) {
                adapter.notifyItemInserted(index);
            } else {
                adapter.notifyItemChanged(items.indexOf(target));
            }
        }
        selectedItem = target;
        if (listener != null) {
            // needScrollAndCallback is forwarded as the listener's preview flag: true from the
            // dialog, false for a pending picture.
            listener.onPictureSelected(path, bitmap, needScrollAndCallback);
        }
    }

    /**
     * Unmarks every item and drops selectedItem; notify false lets the caller redraw once itself.
     * Before the adapter exists it returns without changing anything.
     */
    public void clearSelection(boolean notify) {
        if (items == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        Iterator<TemplateItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            iterator.next().selected = false;
        }

        selectedItem = null;

        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the name; if templates are already loaded it is applied now, otherwise the task
     * posted by setTemplateInfoList applies it. Other marks are not cleared here.
     */
    public void selectTemplate(String templateName) {
        this.templateName = templateName;
        if (hasNamedTemplate()) {
            selectTemplateByName();
            refreshAdapter();
        }
    }

    /**
     * More than one item means at least one entry exists besides the "+".
     */
    private boolean hasNamedTemplate() {
        return items.size() > 1 && !TextUtils.isEmpty(templateName);
    }

    /**
     * Marks the first item whose templateName equals the stored one and reports it with
     * shouldNotifyPreviewSelected false. PLUS and PICTURE items carry no templateName, so a
     * non-empty name can match only templates.
     */
    private void selectTemplateByName() {
        for (TemplateItem item : items) {
            if (TextUtils.equals(item.templateName, templateName)) {
                item.selected = true;
                if (listener != null) {
                    listener.onTemplateSelected(item.templateName, false);
                }
                selectedItem = item;
                break;
            }
        }
    }

    /**
     * Applied at once only when the list already exists; otherwise the posted task in
     * setTemplateInfoList may apply it later.
     */
    public void setPendingPicture(String path, Bitmap bitmap) {
        this.pendingName = path;
        this.pendingBitmap = bitmap;
        if (hasPendingPicture()) {
            selectPendingPicture();
        }
    }

    private boolean hasPendingPicture() {
        // size >= 1 holds once the "+" entry has been inserted, i.e. after setTemplateInfoList has
        // run.
        return items.size() >= 1 && !TextUtils.isEmpty(pendingName) && pendingBitmap != null;
    }

    /**
     * A path already present is not added again; a different path overwrites the existing picture
     * entry, because addSelectedPicture reuses it.
     */
    private void selectPendingPicture() {
        boolean exists = false;
        for (TemplateItem item : items) {
            if (TextUtils.equals(item.pictureName, pendingName)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            this.addSelectedPicture(pendingName, pendingBitmap, false);
        }
    }

    /**
     * Turns recommendation on; if templates are already present the first one is selected now,
     * otherwise the posted task may do it.
     */
    public void enableRecommended() {
        this.recommendReady = true;
        if (hasRecommended()) {
            selectRecommended();
        }
    }

    /**
     * Requires a template entry after "+", because selectRecommended reads index 1.
     */
    private boolean hasRecommended() {
        return items.size() > 1 && this.recommendReady
                && items.get(1).kind == TemplateItem.ITEM_KIND_TEMPLATE;
    }

    private void selectRecommended() {
        // Index 1 is the first template. size > 1 and the template kind are guaranteed by
        // hasRecommended.
        selectedItem = items.get(1);
        selectedItem.selected = true;
        refreshAdapter();

        if (listener != null) {
            listener.onTemplateSelected(selectedItem.templateName, false);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * One type for all three row kinds: templates use templateName and thumbnailUrl, pictures use
     * pictureName and bitmap, and "+" uses only kind.
     */
    private static class TemplateItem {
        public final static int ITEM_KIND_PLUS = 0;
        public final static int ITEM_KIND_TEMPLATE = 1;
        public final static int ITEM_KIND_PICTURE = 2;

        public String templateName;

        public int kind;
        public String thumbnailUrl;
        public boolean selected = false;

        public String pictureName;
        public Bitmap bitmap;
    }

    public interface OnSelectedListener {
        void onDeselected();

        /**
         * The flag is true only when the user clicks a row and false for selections made in code.
         */
        void onTemplateSelected(String templateName, boolean shouldNotifyPreviewSelected);

        void onPictureSelected(String filePath, Bitmap frame, boolean preview);
    }

    /**
     * Rows map one to one onto items, so list positions and adapter positions are the same.
     */
    private class PictureAdapter extends RecyclerView.Adapter {
        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PictureViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(com.dorvito.capturefree.recorder.R.layout.durec_add_picture_item_layout, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PictureViewHolder viewHolder = (PictureViewHolder) holder;
            TemplateItem item = items.get(position);
            viewHolder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Holds one row's views plus the item last bound to it; the click handler is attached once
     * here and reads items at click time.
     */
    class PictureViewHolder extends RecyclerView.ViewHolder {
        private View pictureContainer;
        private View addIcon;
        private ImageView pictureView;
        private ImageView selectIcon;

        private TemplateItem item;

        PictureViewHolder(View itemView) {
            super(itemView);
            pictureContainer = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.recommended_picture_container);
            addIcon = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.add_icon);
            pictureView = (ImageView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.recommended_picture);
            selectIcon = (ImageView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.select_icon);

            pictureContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION, given while the row is detached or its
                    // position is pending, so such clicks are ignored.
                    int pos = getAdapterPosition();

                    if (pos == -1 || item == null) {
                        return;
                    }

                    if (item.kind == TemplateItem.ITEM_KIND_PLUS) {
                        pickPicture();

                        //生成报告
                        if(mode == 0) {
                            TrimDetailsReport.reportIntroOutroLocalAdd("intro");
                        } else {
                            TrimDetailsReport.reportIntroOutroLocalAdd("outro");
                        }
                    } else {
                        // Reloads the item from the list at the current adapter position so the
                        // click acts on what that row shows now.
                        item = items.get(pos);
                        // A click on an unselected row selects it alone and reports it with
                        // preview true; a click on the selected row clears it and reports
                        // onDeselected.
                        if (!item.selected) {
                            selectItemAt(pos);
                            if (item.kind == TemplateItem.ITEM_KIND_PICTURE) {
                                if (listener != null) {
                                    listener.onPictureSelected(item.pictureName, item.bitmap, true);
                                }
                            } else if (item.kind == TemplateItem.ITEM_KIND_TEMPLATE) {
                                if (listener != null) {
                                    listener.onTemplateSelected(item.templateName, true);
                                }
                            }
                        } else {
                            deselectItem();
                            if (listener != null) {
                                listener.onDeselected();
                            }
                        }
                        // Full rebind refreshes the check icon on every row, since selectItemAt
                        // clears the other marks without notifying.
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(pos);
                        selectedItem = item;
                    }
                }
            });
        }

        /**
         * Unmarks every row without redraw, then marks this row's item; the adapter exists here,
         * so clearSelection does not return early.
         */
        private void selectItemAt(int pos) {
            clearSelection(false);
            item.selected = true;
            selectedItem = items.get(pos);
        }

        private void deselectItem() {
            item.selected = false;
            selectedItem = null;
        }

        /**
         * Template rows load their thumbnail URL through Glide; picture rows show their bitmap
         * when set. The check icon's selected state mirrors item.selected.
         */
        void bind(TemplateItem item) {
            this.item = item;
            updateVisibility(item.kind);
            if (item.kind == TemplateItem.ITEM_KIND_TEMPLATE) {
                Glide.with(getContext())
                        .load(item.thumbnailUrl)
                        .into(pictureView);
            } else if (item.kind == TemplateItem.ITEM_KIND_PICTURE) {
                if (item.bitmap != null) {
                    pictureView.setImageBitmap(item.bitmap);
                }
            }

            selectIcon.setSelected(item.selected);
        }

        /**
         * The "+" row shows only the add icon; every other kind shows the picture and the check
         * icon.
         */
        private void updateVisibility(int kind) {
            addIcon.setVisibility(kind == TemplateItem.ITEM_KIND_PLUS ? View.VISIBLE : View.GONE);
            pictureView.setVisibility(kind == TemplateItem.ITEM_KIND_PLUS ? View.GONE : View.VISIBLE);
            selectIcon.setVisibility(kind == TemplateItem.ITEM_KIND_PLUS ? View.GONE : View.VISIBLE);
        }

        /**
         * Opens the picker for a single item with camera, GIFs and preview turned off. Request
         * code 1000 is used in intro mode and 1001 otherwise, so the host can tell which picker
         * returned. The context must be an Activity or the cast throws ClassCastException.
         */
        private void pickPicture() {
            MediaPicker.newBuilder().setShowCamera(false).setMediaType(2).setShowGif(false).setPreviewEnabled(false).setMaxCount(1)
                    .start((Activity) getContext(), mode == 0 ? 1000 : 1001);
        }
    }
}
