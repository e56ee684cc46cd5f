/*
 * Checks the music tool with the frame grabber shadowed. A 10 s recording and a 4 s song file are
 * registered with the media shadows, and the music screen opens its picker. The test hands the
 * song back as the picked item, waits for the music dialog, clicks in it and saves. It then reads
 * the first clip of the project's music track.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.music;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.MusicPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.EditTestVideo;
import com.dorvito.screen.recorder.main.videos.edit.ShadowVideoFrameGrabber;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = ShadowVideoFrameGrabber.GRABBER)
public class AddBGMusicActivityTest {

    @Test
    public void pickedMusicBecomesAClip() throws Exception {
        String path = EditTestVideo.create("music.mp4", 10000);
        EditTestVideo.openEditor(path);
        // The song is written next to the video, using the same MP4 writer under an m4a name.
        File song = VideoTestFiles.writeMp4(new File(path).getParentFile(), "song.m4a");
        DataSource songSource = DataSource.toDataSource(song.getPath());
        // The song gets only a duration, 4000 ms, in the retriever and the player alike.
        ShadowMediaMetadataRetriever.addMetadata(songSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaPlayer.addMediaInfo(songSource, new ShadowMediaPlayer.MediaInfo(4000, 0));

        AddBGMusicActivity.start(RuntimeEnvironment.getApplication(), path);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddBGMusicActivity music = Robolectric.buildActivity(AddBGMusicActivity.class, intent).setup().get();
        View loading = music.findViewById(R.id.edit_video_loading);
        // The picker button is pressed only after the loading view is gone.
        VideoTestFiles.await(() -> loading.getVisibility() == View.GONE);

        music.findViewById(R.id.add_music_left_btn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(music).getNextStartedActivityForResult();
        // The left button must start the music picker for a result.
        assertEquals(MusicPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker hands back the chosen track (its name is the file path).
        AudioItem track = new AudioItem();
        // The assertions below expect the clip's path to equal this name and its name to equal the
        // album art string.
        track.setName(song.getPath());
        track.setAlbumArt("song");
        track.setDuration(4000);
        ArrayList<AudioItem> picked = new ArrayList<>();
        picked.add(track);
        // The result is delivered as the picker would return it, a list under the SELECTED_MEDIAS
        // extra.
        shadowOf(music).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        // The music dialog opens once its player has prepared the track.
        VideoTestFiles.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog bgm = ShadowDialog.getLatestDialog();
        // Clicks the view in the dialog whose text matches that resource string, before the screen
        // is saved.
        click(bgm.getWindow().getDecorView(), music.getString(
                appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow));
        music.findViewById(R.id.durec_save).performClick();

        EditProject.MusicClip clip = ProjectManager.getProject().musicTrack.clips.get(0);
        // The whole 4 s song, looped over the 10 s video.
        assertEquals(song.getPath(), clip.path);
        assertEquals("song", clip.name);
        // sourceEnd is the song's full 4000 ms, so nothing of it is cut.
        assertEquals(4000, clip.sourceEnd);
        assertEquals(0, clip.startTime);
        // The clip runs from 0 to 10000 ms, the video's length. A 4000 ms song fills that only by
        // repeating, 10000 / 4000 = 2.5 plays, which the loop flag records.
        assertEquals(10000, clip.endTime);
        assertTrue(clip.loop);
    }
}
