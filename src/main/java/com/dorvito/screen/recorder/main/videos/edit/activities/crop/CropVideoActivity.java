/*
 * Lets the user drag a crop box over the playing video and stores the result in the shared
 * EditProject as a rectangle in fractions (0 to 1) of the frame. The player's size listener sizes
 * a CropImageView overlay and converts the stored fractions to pixels. Each finished drag or
 * resize reports pixels back, and updateCropRect turns them into fractions again using the last
 * reported size. Preview writes the crop into the project and opens VideoEditPreviewActivity with
 * a crop render added. Saving, or a confirmed preview, writes the crop, drops a background that no
 * longer fits, lays out captions and image clips again and detaches intro and outro templates
 * whose orientation no longer fits, then finishes. A full-frame rectangle is stored as no crop at
 * all.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.crop.CropHelper;
import com.dorvito.screen.recorder.main.picture.crop.CropImageView;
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
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.util.Arrays;

public class CropVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {

    /**
     * Only rotation is rendered while editing, so the overlay sits over the uncropped frame; the
     * crop render is added only for preview.
     */
    private final String[] renderTypes = new String[]{"RotateRender"};
    private EditProject project;
    private TextView previewButton;
    private CropImageView cropImageView;
    /**
     * Working copy of the crop in fractions of the frame; edits stay here until saveCropToProject
     * copies them into the project.
     */
    private RectF cropRect;
    /**
     * Pixel size last reported by the player's size listener; both stay 0 until the first report,
     * and every pixel conversion in this class uses them.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setToolLayout(R.layout.durec_video_edit_crop_video_layout);
        resetView();
        showSettings();

        project = ProjectManager.getInstance();
        // A missing crop is treated as the full frame (0,0,1,1), so cropRect starts from a
        // rectangle and shouldConfirmExit has one to compare with.
        if (project.cropInfo == null) {
            project.cropInfo = new EditProject.CropInfo();
            project.cropInfo.rect = new RectF(0, 0, 1, 1);
        }
        // Copies the rectangle so that drags do not change the project until it is saved.
        cropRect = new RectF(project.cropInfo.rect);
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderTypes);
    }

    private void resetView() {
        previewButton = findViewById(R.id.crop_preview_btn);
        previewButton.setOnClickListener(this);
        cropImageView = new CropImageView(this);
        // The adjusted and moved callbacks both read the pixel rectangle back from the view;
        // moving and scaling in progress are ignored, so only a finished gesture updates cropRect.
        cropImageView.setOnCropImageViewListener(new CropImageView.OnCropImageViewListener() {
            @Override
            public void onCropMoving(float centerX, float centerY) {
            }

            @Override
            public void onCropScaling(float w, float h) {
            }

            @Override
            public void onCropAdjusted() {
                updateCropRect(cropImageView.getCropRect());
                TrimDetailsReport.reportCropAdjust();
            }

            @Override
            public void onCropMoved() {
                updateCropRect(cropImageView.getCropRect());
                TrimDetailsReport.reportCropMove();
            }
        });
    }

    private void showSettings() {
        VideoEditPlayer player = getPlayer();
        player.addViewSizeListener(new DuExoGLVideoView.VideoSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                videoWidth = width;
                videoHeight = height;

                // Fits the overlay to the reported size and maps the fractions to pixels, e.g.
                // cropRect (0.25, 0, 0.75, 1) on 1000x500 gives (250, 0, 750, 500). This runs on
                // every size change, so the box is rebuilt from cropRect and keeps its place
                // relative to the frame.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                cropImageView.setLayoutParams(lp);
                RectF visibleRect = new RectF(cropRect.left * width, cropRect.top * height, cropRect.right * width, cropRect.bottom * height);
                applyCropRect(new Rect(0, 0, width, height), visibleRect);
            }
        });
        player.addOverlayView(cropImageView);
    }


    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        player.updateOverlayLayout(false);
    }

    private void applyCropRect(Rect videoBound, RectF visibleBound) {
        // The view is reset before its bounds are set so that earlier handle state does not carry
        // over; the whole video is the limit and the visible rectangle is the starting box.
        cropImageView.reset();
        cropImageView.setCropRect(videoBound, visibleBound);
        cropImageView.setHandleLocation(CropHelper.HandleLocation.In);
        cropImageView.setLimitSize(true);
    }

    private void updateCropRect(Rect visibleRect) {
        // Before the first size report the divisor would be zero, so edits made then are dropped.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Dividing by the pixel size gives fractions, e.g. left 480 in a 1920-wide view becomes
        // 0.25.
        cropRect.left = visibleRect.left * 1f / videoWidth;
        cropRect.right = visibleRect.right * 1f / videoWidth;
        cropRect.top = visibleRect.top * 1f / videoHeight;
        cropRect.bottom = visibleRect.bottom * 1f / videoHeight;
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            unregisterQuitReceiver();
        }
    }

    /**
     * Writes the crop into the project first so the preview sees it, then appends "CropRender" to
     * a copy of renderTypes, leaving the field unchanged for the editing player.
     */
    private void unregisterQuitReceiver() {
        EditProject project = ProjectManager.getInstance();
        saveCropToProject(project);
        String[] types = Arrays.copyOf(renderTypes, renderTypes.length + 1);
        types[renderTypes.length] = "CropRender";
        VideoEditPreviewActivity.start(this, project, types, 1, "crop", 14);
        TrimDetailsReport.reportPreviewVideo("crop");
    }

    @Override
    protected void onSaveClicked() {
        initPlayer();
        TrimDetailsReport.reportConfirmVideo("crop_edit");
    }

    private void initPlayer() {
        // Nothing is written or adjusted when the crop is unchanged; the activity finishes either
        // way.
        if (shouldConfirmExit()) {
            saveCropToProject(project);
            // The background check must run before loadVideoAsync, which picks its rule by whether
            // project.background is still set.
            showPlayErrorDialog();
            ProjectManager.setCurrentProject(project);
        }
        finish();
    }

    /**
     * The comparison with 0 and 1 is exact, so only a rectangle still on the full frame clears the
     * crop. An existing rect object is updated in place; otherwise a new RectF is made from the
     * working copy.
     */
    private void saveCropToProject(EditProject project) {
        if (cropRect.left == 0 && cropRect.right == 1 && cropRect.top == 0 && cropRect.bottom == 1) {
            project.cropInfo = null;
        } else {
            if (project.cropInfo == null) {
                project.cropInfo = new EditProject.CropInfo();
                project.cropInfo.rect = new RectF(cropRect);
            } else {
                if (project.cropInfo.rect == null) {
                    project.cropInfo.rect = new RectF(cropRect);
                } else {
                    project.cropInfo.rect.set(cropRect);
                }
            }
        }
    }

    private void showPlayErrorDialog() {
        showExitDialog();
        restoreSeekPosition();
        loadVideoAsync();
    }

    /**
     * Detached templates move to IntroOutroManager and leave the project, followed by a long
     * toast. With no intro and no outro nothing happens, and when both exist the intro's
     * orientation decides.
     */
    private void loadVideoAsync() {
        if (project.introOutro == null) {
            return;
        }
        EditProject.InOutroInfo introInfo = project.introOutro.intro;
        EditProject.InOutroInfo outroInfo = project.introOutro.outro;
        if (introInfo == null && outroInfo == null) {
            return;
        }

        boolean shouldLoad;
        boolean portrait;
        if (introInfo != null) {
            portrait = introInfo.isVertical;
        } else {
            portrait = outroInfo.isVertical;
        }
        // templates whose orientation no longer matches the output are dropped
        if (project.background != null) {
            // While a background is still set, vertical templates are dropped and horizontal ones
            // kept, whatever the crop shape.
            shouldLoad = portrait;
        } else {
            // Example: a crop width of 0.5 on a 1920x1080 view gives 960x1080, a portrait crop; a
            // horizontal template (portrait false) then makes the XOR true and is dropped, while a
            // vertical one is kept.
            int cropWidth = (int) (cropRect.width() * videoWidth);
            int cropHeight = (int) (cropRect.height() * videoHeight);
            boolean cropPortrait = cropWidth < cropHeight;
            shouldLoad = cropPortrait ^ portrait;
        }
        if (shouldLoad) {
            IntroOutroManager.getInstance().setTemplateInfo(project.introOutro);
            project.introOutro = null;
            ToastUtils.showLong(appstacks.message.R.string.ThemeOverlay_MaterialComponents_Dark_ActionBar);
        }
    }

    private void showExitDialog() {
        if (project.background == null) {
            return;
        }
        // Only a landscape crop removes the background; a square crop with equal sides keeps it.
        int width = (int) (cropRect.width() * videoWidth);
        int height = (int) (cropRect.height() * videoHeight);
        if (width > height) {
            project.background = null;
            ToastUtils.showLong(R.string.durec_remove_background_warn);
        }
    }

    private void restoreSeekPosition() {
        // Captions and image clips are laid out again for the cropped pixel size, each only when
        // its list exists.
        int width = (int) (cropRect.width() * videoWidth);
        int height = (int) (cropRect.height() * videoHeight);

        if (project.snippetList != null) {
            TextMeasureUtils.layoutCaptions(this, project.snippetList.items, width, height);
        }

        if (project.imageTrack != null) {
            SnippetRectAdjuster.adjustRects(this, project.imageTrack.clips, width, height);
        }

    }

    @Override
    protected boolean shouldConfirmExit() {
        // Compares the working rectangle by value with project.cropInfo.rect; equal floats on all
        // four sides count as unchanged.
        return cropRect != null && !cropRect.equals(project.cropInfo.rect);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 1 runs the same save-and-finish path as the save button.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                initPlayer();
            }
        }
    }

    /**
     * The path travels in "extra_video_path"; NEW_TASK lets a non-activity context start this
     * screen, and CLEAR_TOP closes activities above an existing instance.
     */
    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, CropVideoActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "视频裁切页面";
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Body1;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }
}
