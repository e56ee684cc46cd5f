/*
 * Checks the intro tool against a local stub server. The app is pointed at the server and the
 * editor endpoints are registered there. Opening the editor then fetches template backgrounds, and
 * the test waits until IntroOutroManager holds simple_intro for both orientations. Only after that
 * does it open the intro screen and save with nothing chosen.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.stubserver.EditorEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddIntroOrOutroActivityTest {
    /**
     * Assigned inside the test and stopped in tearDown, so every test here must start one.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadedTemplateBecomesTheIntro() throws Exception {
        // pointApp directs the app's server requests to this stub.
        server = StubServer.start().pointApp();
        EditorEndpoints.register(server);
        String path = EditTestVideo.create("intro.mp4", 10000);
        IntroOutroManager manager = IntroOutroManager.getInstance();

        // Opening the editor fetches the template backgrounds from the server.
        EditTestVideo.openEditor(path);
        // Waits on both orientation folders before opening the tool, so the saved intro can find
        // its template.
        VideoTestFiles.await(() -> manager.getFilesForPath("/IntroOutro/Intro/Horizontal").containsKey("simple_intro")
                && manager.getFilesForPath("/IntroOutro/Intro/Vertical").containsKey("simple_intro"));

        AddIntroOrOutroActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddIntroOrOutroActivity intro = Robolectric.buildActivity(AddIntroOrOutroActivity.class, intent).setup().get();
        View loading = intro.findViewById(R.id.edit_video_loading);
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);
        // Saving with no template picked stores the default intro into the project.
        intro.findViewById(R.id.durec_save).performClick();

        // With nothing chosen before, the first template is the intro, laid out for the landscape video.
        EditProject.InOutroInfo saved = ProjectManager.getProject().introOutro.intro;
        assertEquals("simple_intro", saved.templateName);
        // The 1280x720 recording is wider than tall, so the horizontal layout is expected.
        assertFalse(saved.isVertical);
        assertNotNull(saved.bitmap);
    }
}
