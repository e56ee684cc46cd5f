/*
 * Stands in for the stitcher during export tests. start records the destination, a copy of the
 * clip list and a copy of the real stitcher's overlay field into static fields. It then writes the
 * first clip's bytes to the destination and calls the listener's start and finish callbacks before
 * returning. Tests read the static fields after an export, and reset clears them between tests.
 * setListener must be called before start, because start calls the stored listener.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import com.dorvito.screen.recorder.media.VideoStitcher;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stitcher decodes and encodes with MediaCodec and GL, neither of which exists under
 * Robolectric: here it keeps the plan it is given (clips, overlays) and "encodes" by copying the
 * first clip's file to the output, then reports the end as the real task does.
 * Use with {@code @Config(shadows = ShadowVideoStitcher.class, instrumentedPackages = STITCHER)}.
 */
@Implements(VideoStitcher.class)
public class ShadowVideoStitcher {
    public static final String STITCHER = "com.dorvito.screen.recorder.media.VideoStitcher";

    /**
     * Static so a test can read what the last start call received; null until an export runs.
     */
    public static String output;
    public static List<VideoStitcher.Clip> clips;
    public static List<TimelineItem> overlays;

    @RealObject
    private VideoStitcher real;
    private VideoStitcher.StitchListener listener;

    @Resetter
    public static void reset() {
        output = null;
        clips = null;
        overlays = null;
    }

    @Implementation
    protected void setListener(VideoStitcher.StitchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected int start(String destFile, List<VideoStitcher.Clip> sources) throws IOException {
        output = destFile;
        clips = new ArrayList<>(sources);
        // The overlays come from the real object's private field videoOverlays by reflection. They
        // are copied so later changes to the stitcher don't alter what the test sees.
        overlays = new ArrayList<>(ReflectionHelpers.<List<TimelineItem>>getField(real, "videoOverlays"));
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            out.write(Files.readAllBytes(Paths.get((String) sources.get(0).path)));
        }
        listener.onStart();
        // Success is reported with a zero argument before start returns, after the output file
        // already exists.
        listener.onFinished(destFile, 0);
        return 0;
    }
}
