/*
 * Drives the save path from the editor hub to the result page with the stitcher shadowed. Each
 * test makes a 10 s recording, opens the editor, edits the shared project and stores it through
 * ProjectManager. save then clicks the hub's save button, builds the preview from the intent the
 * hub started for a result, waits for the preview to load, clicks its save and waits for the
 * shadow stitcher's output. The tests then check what reached the stitcher and what the preview
 * started and returned.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.watermark.ImageWatermark;
import com.dorvito.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoStitcher;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.TextParams;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Saving in the editor: the preview exports the project through VideoExporter and the media
 * engine (its stitcher stands in for the codecs), then opens the result page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoStitcher.class, instrumentedPackages = ShadowVideoStitcher.STITCHER)
public class VideoEditPreviewActivityTest {

    /** The project as the tools left it: a 2 s..8 s trim of a recording with the watermark. */
    private static EditProject trimmed(String path) {
        // Edits the project the editor already holds, so the editor must be opened before this is
        // called.
        EditProject project = ProjectManager.getProject();
        // Times here are in milliseconds. The stitcher later receives them scaled to microseconds.
        project.trimRange = new EditProject.TrimRange();
        project.trimRange.start = 2000;
        project.trimRange.end = 8000;
        project.watermark.enabled = true;
        return project;
    }

    /** Saves in the editor and in its preview; returns the preview once the export has ended. */
    private static VideoEditPreviewActivity save(VideoEditActivity hub) throws Exception {
        hub.findViewById(R.id.durec_save).performClick();
        // The hub opens the preview for a result. This same record is needed later to send the
        // preview's result back to the hub.
        ShadowActivity.IntentForResult forResult = shadowOf(hub).getNextStartedActivityForResult();
        VideoEditPreviewActivity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class, forResult.intent).setup().get();
        View loading = preview.findViewById(R.id.preview_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        preview.findViewById(R.id.media_controller_save).performClick();
        // Export is taken as reached once the shadow stitcher's start has set output.
        VideoTestFiles.await(() -> ShadowVideoStitcher.output != null);
        // The preview's result code and intent are delivered to the hub by hand. The hub's
        // reaction is checked later through isFinishing.
        shadowOf(hub).receiveResult(forResult.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        return preview;
    }

    @Test
    public void saveExportsTheProjectAndOpensTheResult() throws Exception {
        String path = EditTestVideo.create("export.mp4", 10000);
        VideoEditActivity hub = EditTestVideo.openEditor(path);
        EditProject project = trimmed(path);
        // A new snippet list holding one caption that ends at 3000 ms.
        project.snippetList = new EditProject.SnippetList();
        project.snippetList.items = new ArrayList<>();
        EditProject.CaptionItem caption = new EditProject.CaptionItem();
        caption.text = "Hello";
        caption.endTime = 3000;
        project.snippetList.items.add(caption);
        // The edited project is stored before save is pressed, so the export works from the trim,
        // caption and watermark.
        ProjectManager.saveProject(project);

        VideoEditPreviewActivity preview = save(hub);

        // The kept 2 s..8 s of the video (in microseconds), the caption and the watermark over it.
        assertEquals(1, ShadowVideoStitcher.clips.size());
        // 2000 ms arrives as 2,000,000: the trim is scaled by 1000 on the way to the stitcher, and
        // 8000 ms likewise becomes 8,000,000.
        assertEquals(2000_000L, ShadowVideoStitcher.clips.get(0).startMs);
        assertEquals(8000_000L, ShadowVideoStitcher.clips.get(0).endMs);
        // The caption is first and the watermark second in the overlay list.
        assertEquals(2, ShadowVideoStitcher.overlays.size());
        assertEquals("Hello", ((TextParams) ShadowVideoStitcher.overlays.get(0).source).text);
        assertTrue(ShadowVideoStitcher.overlays.get(1) instanceof ImageWatermark);
        File output = new File(ShadowVideoStitcher.output);
        // The output name ends in _edited.mp4. The shadow's byte copy is what makes the file
        // exist.
        assertTrue(output.getName().endsWith("_edited.mp4"));
        assertTrue(output.exists());

        Intent result = shadowOf(preview).getNextStartedActivity();
        assertEquals(DuVideoEditResultActivity.class.getName(), result.getComponent().getClassName());
        // The result page receives the exported file's path and whether the watermark was kept.
        assertEquals(output.getPath(), result.getStringExtra("extra_path"));
        assertTrue(result.getBooleanExtra("extra_watermark", false));
        // RESULT_OK is what the hub received through receiveResult in save, after which it must be
        // finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(hub.isFinishing());
    }

    @Test
    public void trimAloneDropsTheWatermark() throws Exception {
        String path = EditTestVideo.create("trimonly.mp4", 10000);
        VideoEditActivity hub = EditTestVideo.openEditor(path);
        // The same 2 s..8 s trim with the watermark enabled, but no caption or other edit.
        ProjectManager.saveProject(trimmed(path));

        VideoEditPreviewActivity preview = save(hub);

        // With a trim alone, no ImageWatermark overlay may reach the stitcher, even though the
        // project has the watermark enabled.
        for (TimelineItem overlay : ShadowVideoStitcher.overlays) {
            assertFalse(overlay instanceof ImageWatermark);
        }
        // Default true, so this assertion also fails if the extra is missing.
        assertFalse(shadowOf(preview).getNextStartedActivity().getBooleanExtra("extra_watermark", true));
    }

    @Test
    public void previewOpensWithoutTheSavingOverlay() throws Exception {
        VideoEditActivity hub = EditTestVideo.openEditor(EditTestVideo.create("overlay.mp4", 10000));
        hub.findViewById(R.id.durec_save).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        VideoEditPreviewActivity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class, intent).setup().get();

        ViewGroup root = preview.findViewById(R.id.root);
        // The test expects the progress overlay to be the root's last child.
        View overlay = root.getChildAt(root.getChildCount() - 1);
        assertTrue(overlay instanceof VideoEditProgressView);
        // It must stay hidden while the preview opens, before any save.
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
