/*
 * Settings screen for personalized watermarks in either record or live mode, chosen by the mode
 * extra that launchRecordMode and launchLiveMode set. It places an on/off switch above the preview
 * and a list with add buttons below it. The list and its adapter are built in onWatermarksLoaded
 * each time the base class finishes loading items. Adding or editing a watermark starts other
 * activities under distinct request codes, and onActivityResult either forwards to the next editor
 * or reloads the stored items. Deletions go through the preview, are saved with resetView and then
 * reloaded, and the preview's items are also saved on every pause.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.misc.LocalVideoItemDecoration;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkStyleEditActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextEditActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingActivity extends BaseWatermarkActivity {

    private RecyclerView recyclerView;
    private WatermarkAdapter adapter;
    /**
     * Null until the first load completes, which is why handlers check it before use. It is the
     * list given to the current adapter; removeWatermarkById edits it and then notifies that
     * adapter by position.
     */
    private List<WatermarkItem> watermarkList;
    /**
     * Delete-confirmation dialog, kept so that a second one is not opened while it is showing.
     */
    private CustomDialog dialog;

    private static void start(Context context) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the two mode values are accepted; a missing or different value finishes at once,
        // and the return skips initViews. The load started by super.onCreate still ends, but its
        // main-thread step sees isFinishing and does nothing.
        String mode = getIntent().getStringExtra("mode");
        if ("mode_record".equals(mode)) {
            // Settings are reset before the mode is set, and both happen before initViews, whose
            // toggle texts depend on the mode.
            WatermarkSettings.reset();
            WatermarkSettings.setMode(WatermarkSettings.Mode.RECORD);
        } else if ("mode_live".equals(mode)) {
            WatermarkSettings.reset();
            WatermarkSettings.setMode(WatermarkSettings.Mode.LIVE);
        } else {
            finish();
            return;
        }

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the preview's current items whenever the screen leaves the foreground, including
        // when an editor activity is started.
        resetView();
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> watermarkItems) {
        super.onWatermarksLoaded(watermarkItems);
        // Every reload replaces both the list and the adapter, so earlier positions and listeners
        // are discarded.
        watermarkList = watermarkItems;
        adapter = new WatermarkAdapter(watermarkItems);
        adapter.setListener(adapterItemListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Finds the position as well as the item, because notifyItemRemoved needs the index: for ids
     * 4, 7, 9 and id 7, the index is 1. An id that is not in the list changes nothing.
     */
    private void removeWatermarkById(int id) {
        WatermarkItem item = null;
        int index = -1;
        for (int i = 0; i < watermarkList.size(); i++) {
            WatermarkItem watermarkItem = watermarkList.get(i);
            if (watermarkItem.id == id) {
                item = watermarkItem;
                index = i;
                break;
            }
        }
        if (item != null) {
            watermarkList.remove(item);
            adapter.notifyItemRemoved(index);
        }
    }

    private void initViews() {
        initToolbar();
        addTopView(createToggleView());
        setTopAreaVisible(true);
        addBottomView(createListView());
        // The toggle stays visible, while the list below it shows only while the watermark is
        // enabled.
        setBottomAreaVisible(WatermarkSettings.isRecorderEnabled());
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView)findViewById(R.id.durec_title);
        title.setText(R.string.durec_personalized_watermark);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first load there is no list, so no count is reported.
                if(watermarkList != null) {
                    reportWatermarkCount();
                }
                finish();
            }
        });
    }
    private View createToggleView() {
        View toggleView = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_toggle, null);
        TextView titleView = (TextView)toggleView.findViewById(R.id.wartermark_title);
        if(WatermarkSettings.getMode() == WatermarkSettings.Mode.RECORD){
            titleView.setText(R.string.durec_personalized_record_watermark);
        }else if(WatermarkSettings.getMode() == WatermarkSettings.Mode.LIVE){
            titleView.setText(R.string.durec_personalized_live_watermark);
        }
        TextView detailView = (TextView)toggleView.findViewById(R.id.wartermark_detail);
        if(WatermarkSettings.getMode() == WatermarkSettings.Mode.RECORD){
            detailView.setText(R.string.durec_record_watermark_switch_text);
        }else if(WatermarkSettings.getMode() == WatermarkSettings.Mode.LIVE){
            detailView.setText(R.string.durec_live_watermark_switch_Text);
        }

        DuSwitchButton duSwitchButton = (DuSwitchButton)toggleView.findViewById(R.id.switch_button);
        boolean enableWaterMark = WatermarkSettings.isRecorderEnabled();
        // The stored state is applied before the listener is attached, so setting it here never
        // reaches switchListener and sends no report.
        duSwitchButton.setChecked(enableWaterMark);
        applyToggleState(enableWaterMark);
        duSwitchButton.setOnCheckedChangeListener(switchListener);
        return toggleView;
    }

    public final DuSwitchButton.OnCheckedChangeListener switchListener = new DuSwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
            // Each toggle saves the new state, shows or hides the preview and list together, and
            // reports the change; turning on also shows the drag hint.
            WatermarkSettings.setRecorderEnabled(isChecked);
            applyToggleState(isChecked);
            if(isChecked){
                showDragGuide();
                WatermarkReporter.reportRecordOn(getModeName());
            }else{
                WatermarkReporter.reportRecordOff(getModeName());
            }
        }
    };

    private void applyToggleState(boolean enabled) {
        setPreviewVisible(enabled);
        setBottomAreaVisible(enabled);
    }

    // Shows the drag hint over the preview once, if it has not been shown before.
    private void showDragGuide() {
        // The preference stays true until the hint has been shown once and is cleared after
        // showing, so the hint appears at most once.
        if (!AppPreferences.getInstance(this).isWatermarkDragGuideEnabled()) {
            return;
        }
        // Posted to the preview's queue, so the bubble is built later on the main thread with the
        // preview as its anchor.
        previewView.post(() -> {
            GuideBubbleWindow guideWindow = new GuideBubbleWindow(this);
            guideWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                    .text(getString(R.string.durec_watermark_drag_guide))
                    .gravity(17)
                    .maxWidth(getResources().getDimensionPixelOffset(R.dimen.durec_guide_view_max_width))
                    .anchor(previewView)
                    .build());
            guideWindow.show();
            AppPreferences.getInstance(this).setWatermarkDragGuideEnabled(false);
        });
    }

    private String getModeName() {
        // Mode label passed to every report from this screen.
        return WatermarkSettings.isLive() ? "live" : "record";
    }

    private View createListView() {
        View listView = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_list, null);
        recyclerView = (RecyclerView) listView.findViewById(R.id.wartermark_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Spacing between list items comes from a dimension resource.
        int space = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_item_space_margin);
        recyclerView.addItemDecoration(new LocalVideoItemDecoration(this, space));

        listView.findViewById(R.id.add_text_watermark).setOnClickListener(textWatermarkClickListener);
        listView.findViewById(R.id.add_image_watermark).setOnClickListener(imageWatermarkClickListener);
        return listView;
    }

    private WatermarkAdapter.ItemActionListener adapterItemListener = new WatermarkAdapter.ItemActionListener() {
        @Override
        public void onDelete(final WatermarkItem item) {
            // Before the list is loaded, delete taps are ignored; otherwise the tap is reported
            // and deletion waits for confirmation.
            if(watermarkList != null){
                WatermarkReporter.reportDelete(getModeName());
                showDeleteConfirm(item);
            }
        }

        @Override
        public void onEdit(WatermarkItem item) {
            // Text items open the text style editor, and image items open the image style editor
            // only if the file still exists. A missing image is removed from the preview and from
            // the list with a toast. The image-edit report is sent in both image cases.
            if (item instanceof TextItemInfo) {
                WatermarkStyleEditActivity.startWithId(WatermarkSettingActivity.this, item.id, REQUEST_CODE_STYLE_EDIT);
                WatermarkReporter.reportTextEdit(getModeName());
            } else if (item instanceof ImageItemInfo) {
                ImageItemInfo imageItemInfo = (ImageItemInfo)item;
                if (!TextUtils.isEmpty(imageItemInfo.path) && new File(imageItemInfo.path).exists()) {
                    com.dorvito.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity
                            .startForItem(WatermarkSettingActivity.this, item.id, REQUEST_CODE_STYLE_EDIT);
                } else {
                    // Removing from the preview matters for saving, since resetView stores the
                    // preview's items; removing from the list updates the adapter at once.
                    previewView.removeItem(item.id);
                    removeWatermarkById(item.id);
                    ToastUtils.show(R.string.durec_picture_not_found);
                }
                WatermarkReporter.reportImageEdit(getModeName());
            }
        }
    };


    private void showDeleteConfirm(final WatermarkItem item){
        // Returns early while a confirmation is showing. Otherwise a new dialog is built for each
        // request, because it captures the item to delete.
        if(dialog != null) {
            if(dialog.isShowing()){
                return;
            }
        }
        View customView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = (ImageView) customView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView tLable = (TextView) customView.findViewById(R.id.emoji_title);
        tLable.setVisibility(View.GONE);
        TextView message = (TextView) customView.findViewById(R.id.emoji_message);
        message.setText(appstacks.message.R.string.Theme_MaterialComponents_Bridge);
        dialog = new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(customView)
                .setCancelable(true)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Body2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(watermarkList != null) {
                            WatermarkReporter.reportDeleteOk(getModeName());
                            // Removes the item from the preview, saves the preview's items, then
                            // reloads them from settings, which rebuilds the list and adapter.
                            previewView.removeItem(item.id);
                            resetView();
                            applyStoredLocale();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null)
                .create();
        dialog.show();
    }

    private View.OnClickListener textWatermarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(watermarkList != null) {
                // At 10 items a new one is refused with a warning; before the first load there is
                // no list and no limit check.
                if (watermarkList.size() >= MAX_WATERMARK_COUNT) {
                    ToastUtils.showLong(R.string.durec_limit_watermark_number_warn);
                    return;
                }
            }
            WatermarkReporter.reportAddText(getModeName());
            WatermarkTextEditActivity.startWithoutText(WatermarkSettingActivity.this, REQUEST_CODE_CONTENT_EDIT);
        }
    };

    private View.OnClickListener imageWatermarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(watermarkList != null) {
                if (watermarkList.size() >= MAX_WATERMARK_COUNT) {
                    ToastUtils.showLong(R.string.durec_limit_watermark_number_warn);
                    return;
                }
            }
            WatermarkReporter.reportAddImage(getModeName());
            openImagePicker();
        }
    };

    /**
     * The extra value must match the string onCreate compares, or the activity closes at once.
     */
    public static void launchRecordMode(final Context context) {
        Intent intent = new Intent(context, WatermarkSettingActivity.class);
        intent.putExtra("mode", "mode_record");
        context.startActivity(intent);
        WatermarkReporter.reportClick("record");
    }

    public static void launchLiveMode(final Context context) {
        Intent intent = new Intent(context, WatermarkSettingActivity.class);
        intent.putExtra("mode", "mode_live");
        context.startActivity(intent);
        WatermarkReporter.reportClick("live");
    }

    private void openImagePicker() {
        // Picks a single image, with camera, GIF and video excluded; the result returns under
        // REQUEST_CODE_PICKER.
        MediaPicker.newBuilder()
                .setShowCamera(false)
                .setMediaType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setShowVideo(false)
                .start(this, REQUEST_CODE_PICKER);
    }

    private static final int MAX_WATERMARK_COUNT = 10;

    /**
     * Distinct request codes let onActivityResult tell which started activity has returned.
     */
    private static final int REQUEST_CODE_PICKER = 0x100;
    private static final int REQUEST_CODE_CONTENT_EDIT = 0x101;
    private static final int REQUEST_CODE_IMAGE_STYLE_EDIT = 0x102;
    private static final int REQUEST_CODE_STYLE_EDIT = 0x103;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a picker result, the first selected item's name is used as the image path and opens
        // the image style editor; an empty or absent selection does nothing.
        if (requestCode == REQUEST_CODE_PICKER) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                String path = null;
                if (imageItems != null && imageItems.size() > 0) {
                    ImageItem item = imageItems.get(0);
                    if (!TextUtils.isEmpty(item.getName())) {
                        path = item.getName();
                        WatermarkReporter.reportImageChoose(getModeName());
                        com.dorvito.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity
                                .startForImage(this, path, REQUEST_CODE_IMAGE_STYLE_EDIT);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_IMAGE_STYLE_EDIT) {
            // Reloads whatever result code came back, so a cancelled edit also refreshes the list
            // from settings.
            applyStoredLocale();
        } else if (requestCode == REQUEST_CODE_CONTENT_EDIT) {
            if (resultCode == RESULT_OK && data != null) {
                // For a text entry result, non-empty text goes on to the text style editor, and
                // empty text is only logged.
                String content = data.getStringExtra("extra_text");
                if (TextUtils.isEmpty(content)) {
                    Logger.log("no text");
                } else {
                    WatermarkStyleEditActivity.startWithText(this, content, REQUEST_CODE_STYLE_EDIT);
                }
            }
        } else if (requestCode == REQUEST_CODE_STYLE_EDIT) {
            applyStoredLocale();
        }
    }

    /**
     * The count is sent as a decimal string, for example "3" for three items, under the live or
     * record report.
     */
    private void reportWatermarkCount(){
        if(WatermarkSettings.isLive()){
            WatermarkReporter.reportNumberLive(""+watermarkList.size());
        }else{
            WatermarkReporter.reportNumberRecord(""+watermarkList.size());
        }
    }

    @Override
    public void onBackPressed() {
        // The base method may leave preview or show the share dialog instead of closing. Once the
        // list exists, the count is reported in each of these cases.
        super.onBackPressed();
        if(watermarkList != null) {
            reportWatermarkCount();
        }
    }

    @Override
    public String getActivityAlias() {
        return "自定义水印开关界面";
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
