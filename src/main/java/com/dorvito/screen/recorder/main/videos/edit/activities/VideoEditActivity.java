/*
 * onCreate checks the video path, resets the shared project held by ProjectManager, seeds it with
 * this video, and then builds the tool strip and the preview player. Each tool opens a separate
 * activity on the same video path and works on that shared project. onResume hands the player the
 * project again so that changes made by a tool show up, and onPause stops playback. Saving hands
 * the project and the same render list to the preview screen.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture.AddBGPictureActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.dorvito.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.picture.AddPictureActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.io.File;

/**
 * The editor's home: previews the video with every edit made so far, lists the tools (each opens
 * its own screen on the shared project) and exports the result through the preview screen.
 * Needs a non-empty "extra_video_path" of an existing file.
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener,
        VideoEditTabAdapter.OnTabItemClickListener {
    /**
     * The same list goes to the player and to the preview screen, so both draw the same kinds of
     * edit.
     */
    private static final String[] RENDERS = {"BGMRender", "BackgroundRender", "CropRender",
            "RotateRender", "PictureRender", "SubtitleRender", "WaterMarkRender"};
    private static final int REQUEST_EXPORT = 1;

    private String videoPath;
    private VideoEditPlayer player;

    /**
     * NEW_TASK lets this start from a context that is not an activity, and CLEAR_TOP clears any
     * activities above an existing editor in the task. The "from" extra is not read in this class.
     */
    public static void launch(Context context, String path, String from) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("extra_video_path");
        // On an empty path or a missing file the screen closes before any layout or player exists,
        // which is why onResume and onPause check player for null.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            ToastUtils.showLong(R.string.durec_video_not_exist);
            finish();
            return;
        }
        // A new editing session starts from an empty project. The edited video keeps the
        // recording's watermark, which is drawn again when the frame changes.
        ProjectManager.resetProject();
        EditProject project = ProjectManager.getProject();
        project.videoPath = videoPath;
        project.watermark = new EditProject.Watermark();
        // The watermark is enabled only when VideoPersistence reports one for this video.
        project.watermark.enabled = VideoPersistence.hasWatermark(videoPath);
        // The project is saved before the player reads it below.
        ProjectManager.saveProject(project);

        setContentView(R.layout.durec_video_edit_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_video_edit_title);
        findViewById(R.id.durec_back).setOnClickListener(this);
        TextView save = findViewById(R.id.durec_save);
        save.setVisibility(View.VISIBLE);
        save.setText(R.string.durec_save);
        save.setOnClickListener(this);

        RecyclerView tools = findViewById(R.id.video_edit_tools);
        tools.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter reports taps back through onItemClick.
        tools.setAdapter(new VideoEditTabAdapter(VideoEditToolList.createToolItems(), this));

        player = findViewById(R.id.edit_video_player);
        player.enableRenders(RENDERS);
        // The player draws the project's edits over the video, limited to the renders enabled just
        // before.
        player.setVideoEditPlayerInfo(ProjectManager.getProject());
        player.setVideoPath(videoPath);

        IntroOutroManager.getInstance().initDownloads(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            // A tool may have saved changes to the project while this screen was hidden.
            player.setVideoEditPlayerInfo(ProjectManager.getProject());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // player is null when onCreate closed the screen early.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            // The back button behaves exactly like the system back.
            onBackPressed();
        } else if (v.getId() == R.id.durec_save) {
            // Preview mode 0 exports the project; its OK result means the export finished.
            VideoEditPreviewActivity.start(this, ProjectManager.getProject(), RENDERS, 0, "edit", 14);
        }
    }

    @Override
    public void onItemClick(int itemId, int posOfList, View tabItemView) {
        // Item ids come from VideoEditToolList's items, and an unknown id does nothing. Every tool
        // gets the original videoPath, not an edited output; its changes go through the shared
        // project. 1000 and 1001 open the same trim screen with mode 1 and mode 0.
        switch (itemId) {
            case 1000:
                TrimVideoActivity.start(this, videoPath, 1);
                break;
            case 1001:
                TrimVideoActivity.start(this, videoPath, 0);
                break;
            case 1002:
                AddBGMusicActivity.start(this, videoPath);
                break;
            case 1003:
                AddCaptionActivity.start(this, videoPath);
                break;
            case 1004:
                AddBGPictureActivity.start(this, videoPath);
                break;
            case 1005:
                CropVideoActivity.launch(this, videoPath);
                break;
            case 1006:
                RotateVideoActivity.start(this, videoPath);
                break;
            case 1007:
                SpeedVideoActivity.start(this, videoPath);
                break;
            case 1008:
                AddIntroOrOutroActivity.start(this, videoPath);
                break;
            case 1009:
                AddPictureActivity.start(this, videoPath);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_EXPORT closes the editor; any other result leaves it open.
        if (requestCode == REQUEST_EXPORT && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public String getActivityAlias() {
        return "视频编辑页面";
    }
}
