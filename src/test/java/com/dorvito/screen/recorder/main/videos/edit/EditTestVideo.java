/*
 * Builds a fake recording for the editor tests. create writes an MP4 into the mounted recordings
 * folder. Keyed by the file's DataSource, it then registers the metadata, frame, tracks and player
 * duration that the Robolectric media shadows will return for that path, plus free-space figures
 * for its folder. openEditor starts the editor activity on a path, so create must run first for
 * the editor to find a playable video.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * A recording the editor can open under Robolectric: a small MP4 file whose length, frame size,
 * tracks and frames the media shadows answer (there is no real extractor or codec here), on
 * storage with room for the edited copies.
 */
public final class EditTestVideo {

    /**
     * No instances: both helpers are static.
     */
    private EditTestVideo() {
    }

    /** A 1280x720 recording of the given length (ms) in the recordings folder. */
    public static String create(String name, int durationMs) throws Exception {
        File file = VideoTestFiles.writeMp4(VideoTestFiles.mountRecordings(), name);
        // Every shadow registration below is keyed by this DataSource built from the file's path
        // string.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // One blank 16x9 bitmap registered at time 0 answers frame requests for this file.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // Both tracks carry empty sample data. The extractor still reports one video and one
        // stereo 44.1 kHz audio track.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[0]);
        // The player reports the same duration as the retriever, with zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // 2 GB free on the storage that holds it and the edited copies.
        ShadowStatFs.registerStats(file.getParentFile(), 1 << 20, 1 << 19, 1 << 19);
        // Callers hand this path to openEditor and to the tool screens' start methods.
        return file.getPath();
    }

    /** Opens the editor on the video, as the program does before any tool: a new project for it. */
    public static VideoEditActivity openEditor(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("extra_video_path", path);
        // setup() runs create, start and resume before the activity is returned.
        return Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
    }
}
