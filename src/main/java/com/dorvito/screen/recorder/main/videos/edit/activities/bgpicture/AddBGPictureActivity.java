/*
 * Lets the user pick a background picture for the current edit project from two tabs, one for
 * recommended pictures and one for local pictures, and shows the chosen picture in a panel behind
 * the player. The working choice lives in selectedItem, and the two pickers, the delete icon and
 * the restored project state all update it. Preview copies the chosen bitmap into the current
 * project and opens the preview screen with an extra background render. Save writes the choice
 * into editProject.background and refits captions, image clips and intro/outro to the new size.
 * For custom pictures it first writes the picture to a file on a background thread, then saves and
 * finishes on the UI thread.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.TextMeasureUtils;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.dorvito.screen.recorder.main.videos.edit.activities.picture.SnippetRectAdjuster;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.ui.DuRecorderViewPager;
import com.dorvito.screen.recorder.ui.DuTabLayout;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * editProject.background is written only when saving. Until then, selectedItem alone holds what
 * the user has picked, and it is null when nothing is picked.
 */
public class AddBGPictureActivity extends BaseVideoEditActivity implements View.OnClickListener {

    private View bgPanel;
    private View deleteIcon;
    private ImageView bgImageView;
    private View previewButton;
    private DuRecorderViewPager pictureViewPager;
    private BgPictureView localPicker;
    private BgPictureView recommendedPicker;
    private BgPictureView.PictureItem selectedItem;
    private EditProject editProject;

    /**
     * The player in this screen uses only these renders; preview appends "BackgroundRender" after
     * them.
     */
    private String[] renderNames = new String[]{"CropRender", "RotateRender"};

    /**
     * Stores the last size reported by the player's view, or 0 before the first report. It is used
     * in place of bgPanel's size when no picture is selected.
     */
    private int fallbackWidth = 0;
    private int fallbackHeight = 0;
    /**
     * Makes the pickers load only on the first onPlayerPrepared, even if the player is prepared
     * again later.
     */
    private boolean firstLoad = true;

    /**
     * Keeps one selection across both tabs: a pick in one picker clears the other, then the
     * picture is loaded and shown.
     */
    private BgPictureView.OnSelectedListener selectionListener = new BgPictureView.OnSelectedListener() {
        @Override
        public void onPictureSelected(BgPictureView view, BgPictureView.PictureItem item) {
            if (item == null) {
                return;
            }
            if (view == localPicker) {
                recommendedPicker.clearSelection(true);
            } else {
                localPicker.clearSelection(true);
            }
            // loadBitmap returns null for an unhandled type or a failed decode; the item then
            // stays selected with an empty image.
            Bitmap bitmap = loadBitmap(item);
            showBackground(bitmap, item);
            selectedItem = item;
        }

        @Override
        public void onSelectionCleared(BgPictureView view) {
            // Clearing either picker hides the panel and drops the working selection.
            initPlayer();
        }
    };

    /**
     * Has exactly two pages backed by the same two picker instances: position 0 is the recommended
     * picker and position 1 the local one. instantiateItem returns the view itself, which
     * isViewFromObject compares against.
     */
    private class BgPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret;
            if (position == 0) {
                container.addView(recommendedPicker);
                ret = recommendedPicker;
            } else {
                container.addView(localPicker);
                ret = localPicker;
            }
            return ret;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during its own setup; in that case
        // no views are built.
        if (isFinishing()) {
            return;
        }
        editProject = ProjectManager.getCurrentProject();
        // The tool layout must be set before resetView, which looks up the pager, tabs and preview
        // button inside it.
        setToolLayout(R.layout.durec_video_edit_add_background_picture_layout);
        resetView();
        showSettings();
        unregisterQuitReceiver();
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderNames);
    }

    private void resetView() {
        recommendedPicker = new BgPictureView(this);
        recommendedPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recommendedPicker.setMode(BgPictureView.SourceMode.RECOMMENDED);
        recommendedPicker.setOnSelectedListener(selectionListener);

        localPicker = new BgPictureView(this);
        localPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        localPicker.setMode(BgPictureView.SourceMode.LOCAL);
        localPicker.setOnSelectedListener(selectionListener);

        pictureViewPager = (DuRecorderViewPager) findViewById(R.id.durec_add_picture_view_pager);
        pictureViewPager.setScrollable(false);
        pictureViewPager.setAdapter(new BgPagerAdapter());
        pictureViewPager.addOnPageChangeListener(pageChangeListener);
        // With two pages and a limit of 2, both pickers stay attached while switching tabs.
        pictureViewPager.setOffscreenPageLimit(2);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_add_picture_tab_layout);
        tabLayout.setupWithViewPager(pictureViewPager);
        // The tabs exist only after setupWithViewPager, and their indices follow the adapter
        // positions.
        tabLayout.getTabAt(0).setText(R.string.durec_recommended);
        tabLayout.getTabAt(1).setText(R.string.durec_local_image);
        // The first page is reported here because ViewPager does not call onPageSelected for the
        // page it shows initially.
        TrimDetailsReport.reportEditAction("image_recommend_show");
        previewButton = findViewById(R.id.durec_add_picture_preview_btn);
        previewButton.setOnClickListener(this);
    }

    private void showSettings() {
        // The panel is inflated without a parent and given to the player as its background view.
        // Its ImageView shows the picture and its delete icon clears it.
        bgPanel = LayoutInflater.from(this).inflate(R.layout.durec_video_edit_bg_picture_panel, null);
        bgImageView = (ImageView) bgPanel.findViewById(R.id.player_bg);
        deleteIcon = bgPanel.findViewById(R.id.player_bg_delete_icon);
        deleteIcon.setOnClickListener(this);
        getPlayer().setBackgroundView(bgPanel);
        // A saved background with a bitmap is copied into a new PictureItem, so the working
        // selection starts equal to the saved one and shouldConfirmExit sees no change yet.
        if (editProject.background != null && editProject.background.bitmap != null) {
            BgPictureView.PictureItem item = new BgPictureView.PictureItem();
            item.type = editProject.background.type;
            item.resId = editProject.background.resId;
            item.path = editProject.background.path;
            item.bitmap = editProject.background.bitmap;
            showBackground(editProject.background.bitmap, item);
        } else {
            initPlayer();
        }
    }

    private void unregisterQuitReceiver() {
        // Records every size the player's view reports, for use when no picture is selected.
        getPlayer().addViewSizeListener(new DuExoGLVideoView.VideoSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                fallbackWidth = width;
                fallbackHeight = height;
            }
        });
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        if (firstLoad) {
            // Both pickers receive the current selectedItem, which at this point is the restored
            // background when showSettings found one, or null otherwise.
            recommendedPicker.loadRecommendedPicture(getVideoPath(), player.getDuration(), selectedItem);
            localPicker.loadRecommendedPicture(getVideoPath(), player.getDuration(), selectedItem);
            firstLoad = false;
        }
    }

    private void showBackground(Bitmap bitmap, BgPictureView.PictureItem item) {
        // The bitmap is kept on the item because preview and save read it from
        // selectedItem.bitmap.
        item.bitmap = bitmap;
        bgImageView.setImageBitmap(bitmap);
        bgPanel.setVisibility(View.VISIBLE);
        selectedItem = item;
    }

    private void initPlayer() {
        // The panel is hidden rather than removed, so it stays attached to the player and can be
        // shown again.
        bgPanel.setVisibility(View.INVISIBLE);
        selectedItem = null;
    }

    /**
     * Chooses the bitmap source by item.type. Type 2 reads the drawable resource resId, type 3
     * decodes the file at path, and types 1 and 4 use the bitmap already on the item. Any other
     * type yields null.
     */
    private Bitmap loadBitmap(BgPictureView.PictureItem item) {
        if (item == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (item.type == 2) {
            // The cast expects the resource to be a BitmapDrawable; any other drawable class would
            // throw ClassCastException.
            bitmap = ((BitmapDrawable) getResources().getDrawable(item.resId)).getBitmap();
        } else if (item.type == 1) {
            bitmap = item.bitmap;
        } else if (item.type == 3) {
            bitmap = BitmapUtils.decodeFile(item.path);
        } else if (item.type == 4) {
            bitmap = item.bitmap;
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For request 1000 only the first returned image is used, and its getName() value is
        // passed to the local picker as the picture path. Request 1 with RESULT_OK runs the same
        // save path as the save button.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> selected = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (selected != null && selected.size() > 0) {
                    ImageItem selectedItem = selected.get(0);
                    String picPath = selectedItem.getName();
                    if (localPicker != null) {
                        localPicker.cropAndAddPicture(picPath);
                    }
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            showExitDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            loadVideoAsync();
        } else if (v == deleteIcon) {
            showPlayErrorDialog();
        }
    }

    private void showPlayErrorDialog() {
        initPlayer();
        localPicker.clearSelection(true);
        recommendedPicker.clearSelection(true);
        TrimDetailsReport.reportBgImageDelete();
    }

    /**
     * Only the bitmap is written to the current project's background track, created if absent, so
     * the preview can draw it; type, resId and path keep their old values.
     */
    private void loadVideoAsync() {
        EditProject project = ProjectManager.getCurrentProject();

        if (selectedItem == null) {
            project.background = null;
        } else {
            if (project.background == null) {
                project.background = new EditProject.PictureTrack();
            }
            project.background.bitmap = selectedItem.bitmap;
        }
        // copyOf leaves the extra last slot null until the next line fills it, giving
        // {"CropRender", "RotateRender", "BackgroundRender"}.
        String[] renders = Arrays.copyOf(renderNames, renderNames.length + 1);
        renders[renderNames.length] = "BackgroundRender";
        VideoEditPreviewActivity.start(this, project, renders, 1, "addBgPicture", 14);
        TrimDetailsReport.reportPreviewVideo("picture");
    }

    @Override
    protected void onSaveClicked() {
        showExitDialog();
        TrimDetailsReport.reportConfirmVideo("picture_edit");
    }

    private void showExitDialog() {
        // When nothing changed, nothing is saved and the activity just finishes. With no
        // selection, the saved background is removed; otherwise the selection is copied into the
        // track.
        if (shouldConfirmExit()) {
            if (selectedItem == null) {
                editProject.background = null;
            } else {
                if (editProject.background == null) {
                    editProject.background = new EditProject.PictureTrack();
                }
                editProject.background.type = selectedItem.type;
                editProject.background.resId = selectedItem.resId;
                editProject.background.path = selectedItem.path;
                editProject.background.bitmap = selectedItem.bitmap;
                // Captured so the background work uses the item chosen at save time, even if
                // selectedItem changes meanwhile.
                final BgPictureView.PictureItem item = selectedItem;
                // Custom pictures are written to a file off the UI thread before the project is saved
                if (selectedItem.type == 4
                        || selectedItem.type == 3) {
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The track becomes file-backed with type 3 even when the picked item
                            // was type 4. The path is null when resolveBgPath could not produce a
                            // file.
                            editProject.background.type = 3;
                            editProject.background.path = resolveBgPath(item);
                            // Resizing reads bgPanel's size and the save then finishes the
                            // activity, so both run back on the UI thread. The return below skips
                            // the synchronous save, so the project is saved only once.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    restoreSeekPosition();
                                    ProjectManager.saveProject(editProject);
                                    finish();
                                }
                            });
                        }
                    });
                    return;
                }
            }
            // Overlays and intro/outro are refitted before saving so that the stored project
            // matches the new background size.
            restoreSeekPosition();
            ProjectManager.saveProject(editProject);
        }
        finish();
    }

    private void restoreSeekPosition() {
        updateOverlaySizes();
        fixInOutroOrientation();
    }

    /**
     * The size source matches updateOverlaySizes. For example, with no picture and a reported size
     * of 1080x1920, width < height is true.
     */
    private void fixInOutroOrientation() {
        if (editProject.introOutro == null) {
            return;
        }

        int width = selectedItem != null ? bgPanel.getWidth() : fallbackWidth;
        int height = selectedItem != null ? bgPanel.getHeight() : fallbackHeight;
        EditProject.InOutroInfo intro = editProject.introOutro.intro;
        EditProject.InOutroInfo outro = editProject.introOutro.outro;
        if (intro == null && outro == null) {
            return;
        }

        // Drop the intro/outro when its orientation no longer matches the output size
        boolean isProjectVertical = intro != null ? intro.isVertical : outro.isVertical;
        if ((width < height) ^ isProjectVertical) {
            IntroOutroManager.getInstance().setTemplateInfo(editProject.introOutro);
            editProject.introOutro = null;
            ToastUtils.showLong(appstacks.message.R.string.ThemeOverlay_MaterialComponents_Dark_ActionBar);
        }
    }

    private void updateOverlaySizes() {
        // Uses the visible panel's size when a picture is selected and the last player size
        // otherwise. Captions and image clip rects are refitted to it, and each step is skipped
        // when its list is null.
        int width = selectedItem != null ? bgPanel.getWidth() : fallbackWidth;
        int height = selectedItem != null ? bgPanel.getHeight() : fallbackHeight;
        if (editProject.snippetList != null) {
            TextMeasureUtils.layoutCaptions(this, editProject.snippetList.items, width, height);
        }
        if (editProject.imageTrack != null) {
            SnippetRectAdjuster.adjustRects(this, editProject.imageTrack.clips, width, height);
        }
    }

    /**
     * Returns null for a null item or for any type other than 3 or 4.
     */
    public String resolveBgPath(BgPictureView.PictureItem item) {
        String path = null;
        if (item != null) {
            if (item.type == 3) {
                path = ensureBgFile(item);
            } else if (item.type == 4) {
                path = saveBitmapToFile(item.bitmap);
            }
        }
        return path;
    }

    /**
     * Returns null for a null or recycled bitmap or when there is no background picture directory.
     * The file is named from the current local time to the second in yyyyMMdd_HHmmss form, with a
     * .jpg suffix.
     */
    private String saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String curTime = sdf.format(new Date(System.currentTimeMillis()));
        String path = RecordingPaths.BackgroundPicturePaths.getBackgroundPictureDir();
        if (path == null) {
            return null;
        }
        path = path + File.separator + curTime + ".jpg";
        File file = new File(path);
        BitmapUtils.saveBitmap(file, bitmap);

        return path;
    }

    /**
     * Touches the file's modification time to check that it can be updated. If that fails, the
     * file is deleted and the item's bitmap is written to a new file whose path is returned;
     * otherwise item.path is kept. An IllegalArgumentException is ignored and item.path returned.
     */
    private String ensureBgFile(BgPictureView.PictureItem item) {
        try {
            File file = new File(item.path);
            if (!file.setLastModified(System.currentTimeMillis())) {
                FileHelper.deleteFile(file);
                return saveBitmapToFile(item.bitmap);
            }
        } catch (IllegalArgumentException e) {
        }
        return item.path;
    }

    /**
     * Compares the working selection with the saved background. A different type counts as
     * changed, type 2 compares resId, type 3 compares paths with null-safe TextUtils.equals, and
     * type 4 always counts as changed; type 1 with the same type does not. Removing a saved
     * background counts as changed, and neither side set gives false. For example, a saved type 3
     * path equal to the selected one returns false.
     */
    @Override
    protected boolean shouldConfirmExit() {
        if (selectedItem != null) {
            if (editProject.background == null) {
                return true;
            }
            if (selectedItem.type != editProject.background.type) {
                return true;
            } else if (selectedItem.type == 2) {
                return selectedItem.resId != editProject.background.resId;
            } else if (selectedItem.type == 3) {
                return !TextUtils.equals(selectedItem.path, editProject.background.path);
            } else if (selectedItem.type == 4) {
                return true;
            }
            return false;
        } else if (editProject.background != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager can be null because onCreate returns before resetView when the activity is
        // finishing.
        if (pictureViewPager != null) {
            pictureViewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Reports the shown tab whenever a page is selected; positions follow the adapter order.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                TrimDetailsReport.reportEditAction("image_recommend_show");
            } else if (position == 1) {
                TrimDetailsReport.reportEditAction("image_local_show");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    @Override
    public String getActivityAlias() {
        return "添加背景图页面";
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.Base_Widget_AppCompat_PopupMenu_Overflow;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }

    public static void start(Context context, String path) {
        // The video path is passed as "extra_video_path". FLAG_ACTIVITY_NEW_TASK allows starting
        // from a non-activity context, and CLEAR_TOP clears activities above an existing instance
        // in the task.
        Intent intent = new Intent(context, AddBGPictureActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
