/*
 * Base screen for watermark settings: a preview view sits between a top and a bottom container,
 * which subclasses fill. On creation it loads the stored watermark items on a worker thread and
 * drops image items whose file is gone. Then, on the main thread, it hands the list to the
 * preview, records the highest id through WatermarkSettings.setIndex and calls the
 * onWatermarksLoaded hook. Orientation and fullscreen clicks from the preview both go to one
 * handler, which reads the preview flag in WatermarkSettings and enters or leaves a fullscreen
 * layout, saving and restoring which containers were visible. resetView writes the preview's items
 * back to WatermarkSettings.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view.PersonalizedWaterMarkView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseWatermarkActivity extends BaseActivity {

    private FrameLayout toolsPanel;
    private FrameLayout topArea;
    protected PersonalizedWaterMarkView previewView;
    private FrameLayout bottomArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_watermark_preview);
        // bindViews must run before applyStoredLocale, because the main-thread callback of that
        // load writes into previewView.
        bindViews();
        applyStoredLocale();
    }

        /**
         * Looks up the containers and preview in the inflated layout and attaches the controller
         * listener. previewListener is set by a field initializer, so it already exists when this
         * runs during onCreate.
         */
        private void bindViews() {
            toolsPanel = findViewById(R.id.edit_video_tools_panel);
            topArea = findViewById(R.id.top_area);
            previewView = findViewById(R.id.wartermark_previewer);
            previewView.setOnControllerClickedListener(previewListener);
            bottomArea = findViewById(R.id.bottom_area);
        }
        /**
         * Orientation and fullscreen clicks take the same path, since onPreviewChanged rebuilds
         * the whole layout from the settings.
         */
        private PersonalizedWaterMarkView.OnControllerClickedListener previewListener
                = new PersonalizedWaterMarkView.OnControllerClickedListener() {
            @Override
            public void onOrientationChanged() {
                onPreviewChanged();
            }

            @Override
            public void onFullscreenChanged() {
                onPreviewChanged();
            }
        };

    protected void addTopView(View topView) {
            topArea.addView(topView);
    }
    protected void addBottomView(View bottomView) {
            bottomArea.addView(bottomView);
    }
    protected void  setTopAreaVisible(boolean visible){
            topArea.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    protected void setPreviewVisible(boolean visible){
        previewView.setVisibility(visible?View.VISIBLE:View.GONE);

    }
    protected void setBottomAreaVisible(boolean visible){
            bottomArea.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    /**
     * Delegates to the preview, so the answer reflects the items last set on it, not the stored
     * settings.
     */
    protected boolean isWatermarkActive(int id) {
        return previewView.isItemEnabled(id);
    }
    protected void setPreviewEnabled(boolean on) {
        previewView.setFullscreen(on);
    }

    // Loads the stored watermarks on a worker thread and applies them on the main thread.
    protected void applyStoredLocale() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Reading the settings and checking files on storage both happen here, off the
                // main thread.
                final List<WatermarkItem> items = WatermarkSettings.getWatermarkItems();
                // Filters the same list in place, so the preview, the id sync and the subclass
                // hook all see the filtered list.
                removeInvalidWatermarks(items);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The load can finish after the activity has closed; in that case nothing
                        // touches the views.
                        if (!isFinishing() && !isDestroyed()) {
                            previewView.setItemInfos(items);
                            syncMaxWatermarkId(items);
                            onWatermarksLoaded(items);
                        }
                    }
                });
            }
        });
    }

        /**
         * Only ImageItemInfo entries are checked: an image whose path is empty or whose file no
         * longer exists is dropped, while text items always stay. Matches are gathered first and
         * removed afterwards with removeAll, because removing inside the for-each loop would throw
         * ConcurrentModificationException. A null list is left alone.
         */
        private void removeInvalidWatermarks(List<WatermarkItem> infos) {
            if (infos == null) {
                return;
            }
            List<WatermarkItem> needToDelete = new ArrayList<>();
            for (WatermarkItem watermarkItem : infos) {
                if (watermarkItem instanceof ImageItemInfo) {
                    ImageItemInfo imageItemInfo = (ImageItemInfo) watermarkItem;
                    if (TextUtils.isEmpty(imageItemInfo.path) || !new File(imageItemInfo.path).exists()) {
                        needToDelete.add(watermarkItem);
                    }
                }
            }

            if (needToDelete.size() > 0) {
                infos.removeAll(needToDelete);
            }
        }

        /**
         * Scans for the largest id and stores it with setIndex; for ids 3, 8 and 5 that is 8. An
         * empty or null list leaves the stored index untouched, since maxId stays -1.
         */
        private void syncMaxWatermarkId(List<WatermarkItem> infos) {
            if (infos == null) {
                return;
            }
            int maxId = -1;
            for (WatermarkItem info : infos) {
                if (info.id > maxId)
                    maxId = info.id;
            }
            if (maxId >= 0) {
                WatermarkSettings.setIndex(maxId);
            }
        }
    /**
     * Linear search that returns the first item whose id matches, or null when none does; items
     * must not be null.
     */
    protected WatermarkItem findWatermarkById(List<WatermarkItem> items, int id) {
        for (WatermarkItem info : items) {
            if (info.id == id)
                return info;
        }
        return null;
    }
    /**
     * Hook called on the main thread after the preview has received the loaded items; the default
     * does nothing.
     */
    protected void onWatermarksLoaded(List<WatermarkItem> watermarkItems) {}
    /**
     * Persists whatever the preview currently holds, so edits made in the preview reach
     * WatermarkSettings only when this is called.
     */
    protected void resetView() {
        WatermarkSettings.setWatermarkItems(previewView.getItemInfos());
        afterSave();
    }
    private void afterSave() {}

    /**
     * The preview flag in WatermarkSettings, not a parameter, decides the direction: true enters
     * fullscreen and false leaves it. The same flag is then pushed to the preview.
     */
    private void onPreviewChanged() {
        boolean wasPreviewing = WatermarkSettings.isPreviewEnabled();
        if (wasPreviewing) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
        setPreviewEnabled(WatermarkSettings.isPreviewEnabled());
    }
    /**
     * Guards enter and exit so that repeated calls in the same direction do not capture or restore
     * visibility twice.
     */
    boolean fullscreen = false;
    private boolean shareGuideEnabled;
    private CustomDialog shareGuideDialog;

    /**
     * Container visibility is captured on entering fullscreen and restored on leaving it.
     */
    boolean wasTopVisible;
    boolean wasBottomVisible;


    private void exitFullscreen(){
        if (fullscreen) {
            fullscreen = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            // Leaving fullscreen always returns to portrait, whatever the mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTopAreaVisible(wasTopVisible);
            setPreviewSize(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            setBottomAreaVisible(wasBottomVisible);
        }
    }

    private void enterFullscreen(){
        if (!fullscreen) {
            fullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            // Captured before the area is hidden; in the other order the saved value would always
            // be false. isShown also requires every ancestor to be visible.
            wasTopVisible = topArea.isShown();
            setTopAreaVisible(false);
            setPreviewSize(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            wasBottomVisible = bottomArea.isShown();
            setBottomAreaVisible(false);
        }
        // Runs even when already fullscreen, so a repeated call can still switch orientation.
        // Vertical recording uses portrait, while live mode or a non-vertical setting uses
        // landscape.
        if (WatermarkSettings.isVertical() && !WatermarkSettings.isLive()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves preview through the preview's own fullscreen control. If the share
        // guide is on, it asks through the dialog instead, and only otherwise closes normally.
        if (WatermarkSettings.isPreviewEnabled()) {
            previewView.onFullscreenClicked();
        } else if (shareGuideEnabled) {
            showSettings();
        } else {
            super.onBackPressed();
        }
    }

    protected void setShareGuideEnabled(boolean guide) {
        shareGuideEnabled = guide;
    }
    private void setPreviewSize(int width, int height) {
        // The cast requires the preview's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        previewView.setLayoutParams(lp);
    }

    protected void showSettings() {
        // The dialog is built once and reused; later calls show it again only if it is not already
        // visible.
        if (shareGuideDialog == null) {

            View customView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView icon = (ImageView) customView.findViewById(R.id.emoji_icon);
            icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
            TextView tLable = (TextView) customView.findViewById(R.id.emoji_title);
            tLable.setVisibility(View.GONE);
            TextView message = (TextView) customView.findViewById(R.id.emoji_message);
            message.setText(appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar);
            shareGuideDialog = new CustomDialog.DialogBuilder(this)
                    .setTitle(null)
                    .setView(customView)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive choice saves the preview's items before finishing; the
                            // negative one finishes without saving.
                            resetView();
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Subhead, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
        }
        if(!shareGuideDialog.isShowing()) {
            shareGuideDialog.show();
        }
    }
}
