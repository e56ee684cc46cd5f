/*
 * Lets the user rotate the edited video in 90-degree steps while the crop render is active. The
 * pending rotation and crop rect are held in fields until saving. They start from the shared
 * project, are applied to the player once it is prepared, and change on each rotate tap. Preview
 * copies them into the project and opens the preview with an added rotate render; an OK result
 * from it saves too. Saving also fits the rest of the project to the video size the player last
 * reported.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.rotate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.TextMeasureUtils;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.dorvito.screen.recorder.main.videos.edit.activities.picture.SnippetRectAdjuster;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.util.Arrays;

public class RotateVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {

    /**
     * Renders enabled while editing; openPreview adds "RotateRender" on top of these.
     */
    private final String[] renderTags = new String[] {
            "CropRender"
    };
    private EditProject project;
    private View rotateButton;
    private View previewButton;
    /**
     * Set by the player's size listener and left at 0 until it reports. applyChanges decides with
     * these values.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Degrees, always one of 0, 90, 180 or 270.
     */
    private int rotation = 0;
    /**
     * Stays null until the project has a crop rect or the rotate button is pressed.
     */
    private RectF cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already be finishing here, so the rest of setup is skipped.
        if (isFinishing()) {
            return;
        }

        setToolLayout(R.layout.durec_video_edit_rotate_video_layout);
        resetView();
        showSettings();

        project = ProjectManager.getProject();
        // A stored rotation is restored. Otherwise an empty RotateInfo is attached, which means
        // shouldConfirmExit compares against its field instead of taking the null branch.
        if (project.rotateInfo != null) {
            rotation = project.rotateInfo.rotation;
        } else {
            project.rotateInfo = new EditProject.RotateInfo();
        }


        if (project.cropInfo != null && project.cropInfo.rect != null) {
            // Copied, so the project's own rect only changes when syncProjectRotation runs.
            cropRect = new RectF(project.cropInfo.rect);
        }
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderTags);
    }

    private void resetView() {
        rotateButton = findViewById(R.id.rotate_btn);
        rotateButton.setOnClickListener(this);
        previewButton = findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(this);
    }

    private void showSettings() {
        getPlayer().addViewSizeListener(new DuExoGLVideoView.VideoSizeListener() {
            @Override
            public void onSizeChanged(int videoWidth, int videoHeight) {
                RotateVideoActivity.this.videoWidth = videoWidth;
                RotateVideoActivity.this.videoHeight = videoHeight;
            }
        });
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // The player is told the current rotation, then any saved crop rect is reapplied over it.
        player.queryCropRect(rotation, true);
        if (cropRect != null) {
            player.setCropRect(cropRect);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_btn:
                openPreview();
                break;
            case R.id.rotate_btn:
                // The value cycles: 270 + 90 reaches 360 and wraps to 0.
                rotation += 90;
                if (rotation >= 360) {
                    rotation = 0;
                }
                // The player's crop rect for the new angle replaces the pending one.
                cropRect = getPlayer().queryCropRect(rotation, false);

                TrimDetailsReport.reportRotateClick();
                break;
        }
    }

    private void openPreview() {
        EditProject project = ProjectManager.getProject();
        syncProjectRotation(project);
        // Example: {"CropRender"} becomes {"CropRender", "RotateRender"}.
        String[] previewRenderTags = Arrays.copyOf(renderTags, renderTags.length + 1);
        previewRenderTags[renderTags.length] = "RotateRender";
        // Request code 1 is the one onActivityResult checks for.
        VideoEditPreviewActivity.start(this, project, previewRenderTags, 1,
                "rotate", 14);

        TrimDetailsReport.reportPreviewVideo("rotate");
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        TrimDetailsReport.reportConfirmVideo("rotate_edit");
    }

    private void saveAndFinish() {
        // The project is written only when the rotation differs from the stored one; otherwise the
        // activity just finishes.
        if (shouldConfirmExit()) {
            syncProjectRotation(project);
            // applyChanges runs after the rotation is synced. It removes the background before the
            // intro/outro check, which reads project.background.
            applyChanges();
            ProjectManager.saveProject(project);
        }

        finish();
    }

    private void syncProjectRotation(EditProject project) {
        // A rotation of 0 is stored as no RotateInfo at all.
        if (rotation == 0) {
            project.rotateInfo = null;
        } else {
            if (project.rotateInfo == null) {
                project.rotateInfo = new EditProject.RotateInfo();
            }
            project.rotateInfo.rotation = rotation;
        }
        if (cropRect != null) {
            // The crop is written into the project's existing rect object in place.
            project.cropInfo.rect.set(cropRect);
        }
    }

    private void applyChanges() {
        removeBackgroundIfWide();
        adjustCaptionsAndPictures();
        removeIntroOutroIfNeeded();
    }

    private void removeIntroOutroIfNeeded() {
        if (project.introOutro == null) {
            return;
        }
        EditProject.InOutroInfo intro = project.introOutro.intro;
        EditProject.InOutroInfo outro = project.introOutro.outro;
        if (intro == null && outro == null) {
            return;
        }
        // When both intro and outro exist, the intro's orientation decides.
        boolean isVertical = intro != null ? intro.isVertical : outro.isVertical;
        // The intro/outro is dropped when its orientation no longer matches the output
        boolean sizeChanged = project.background != null ? isVertical : (isVertical ^ videoWidth < videoHeight);
        if (sizeChanged) {
            // The template is handed to the manager before the project forgets it.
            IntroOutroManager.getInstance().setTemplateInfo(project.introOutro);
            project.introOutro = null;

            ToastUtils.showLong(R.string.durec_remove_intro_outro_warn);
        }
    }

    private void removeBackgroundIfWide() {
        if (project.background == null) {
            return;
        }
        // Only a landscape size drops the background; a square or portrait size keeps it.
        if (videoWidth > videoHeight) {
            project.background = null;
            ToastUtils.showLong(R.string.durec_remove_background_warn);
        }
    }

    private void adjustCaptionsAndPictures() {
        if (project.snippetList != null) {
            // Captions and picture clips are laid out again for the rotated video dimensions.
            TextMeasureUtils.layoutCaptions(this, project.snippetList.items, videoWidth, videoHeight);
        }
        if (project.imageTrack != null) {
            SnippetRectAdjuster.adjustRects(this, project.imageTrack.clips, videoWidth, videoHeight);
        }
    }

    @Override
    protected boolean shouldConfirmExit() {
        // The unsaved-changes check compares the pending rotation with the stored one, treating a
        // missing RotateInfo as 0.
        if (project.rotateInfo == null) {
            return rotation != 0;
        }
        return project.rotateInfo.rotation != rotation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the preview, started with request code 1, saves and closes as if Save
        // were pressed.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            saveAndFinish();
        }
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, RotateVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "视频旋转页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_video_edit_rotate_title;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_done;
    }
}
