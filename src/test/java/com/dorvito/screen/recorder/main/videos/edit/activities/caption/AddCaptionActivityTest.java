/*
 * Checks the caption tool, with the frame grabber shadowed so its thumbnails load. openCaptions
 * makes a 10 s recording, opens the editor to create the project, starts the caption screen and
 * waits for its loading view to go. The tests then add a caption through the dialog or dismiss the
 * dialog, save, and read the project's snippet list.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class AddCaptionActivityTest {

    @Test
    public void typedCaptionIsStored() throws Exception {
        AddCaptionActivity caption = openCaptions("caption.mp4");

        caption.findViewById(R.id.durec_caption_add).performClick();
        // The add button shows a dialog, and the most recent dialog is taken as it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText("Hello");
        // The positive button confirms the typed text; the screen's save then writes it to the
        // project.
        dialog.findViewById(R.id.pos_btn).performClick();
        caption.findViewById(R.id.durec_save).performClick();

        EditProject.CaptionItem item = ProjectManager.getProject().snippetList.items.get(0);
        // A 2 s caption at the playing position, centred on the frame.
        assertEquals("Hello", item.text);
        assertEquals(0, item.startTime);
        // The end is 2000 ms after a start of 0, so the caption lasts 2 s from the unmoved playing
        // position.
        assertEquals(2000, item.endTime);
        // Exact comparisons, with a delta of 0, expect the stored centre to be exactly 0.5 on both
        // axes.
        assertEquals(0.5f, item.xRatio, 0f);
        assertEquals(0.5f, item.yRatio, 0f);
    }

    @Test
    public void cancelledCaptionIsNotStored() throws Exception {
        AddCaptionActivity caption = openCaptions("cancel.mp4");

        caption.findViewById(R.id.durec_caption_add).performClick();
        // The dialog is dismissed instead of being confirmed.
        ShadowDialog.getLatestDialog().dismiss();
        // Runs the work queued on the main looper by the dismissal before saving.
        ShadowLooper.idleMainLooper();
        caption.findViewById(R.id.durec_save).performClick();

        // With no caption added, saving leaves snippetList null rather than holding an empty list.
        assertNull(ProjectManager.getProject().snippetList);
    }

    /** Opens the caption screen on a new 10 s video from the editor, once its frames have loaded. */
    private static AddCaptionActivity openCaptions(String name) throws Exception {
        String path = EditTestVideo.create(name, 10000);
        EditTestVideo.openEditor(path);
        // The screen's own start builds the intent. The activity is then built from the one the
        // application recorded.
        AddCaptionActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddCaptionActivity caption = Robolectric.buildActivity(AddCaptionActivity.class, intent).setup().get();
        View loading = caption.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        return caption;
    }
}
