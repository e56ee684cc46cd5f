/*
 * Builds a MediaCheckResult for a file path. The destination path is derived from the source, then
 * the analyzer's video and audio sample tables are copied sample by sample into the result's
 * lists. Any IOException or RuntimeException during analysis is swallowed, so callers test isValid
 * instead of catching.
 */
package com.dorvito.screen.recorder.media.mp4.parser.check;

import com.dorvito.screen.recorder.media.analyzer.MediaAnalyzer;
import com.dorvito.screen.recorder.media.analyzer.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Checks whether a video still has a readable moov; its sample tables then let the repair
 * rebuild the file without guessing sample boundaries. The repaired copy goes next to it as
 * "Repaired_" plus its name.
 */
public class MediaChecker {

    public static MediaCheckResult check(String path) {
        File file = new File(path);
        // For "/sdcard/rec/a.mp4" the destination is "/sdcard/rec/Repaired_a.mp4"; a path with no
        // parent gives just the new name.
        File dest = new File(file.getParentFile(), "Repaired_" + file.getName());
        MediaCheckResult result = new MediaCheckResult(path, dest.getPath());
        try {
            MediaAnalyzer analyzer = new MediaAnalyzer();
            analyzer.start(path);
            // Video is copied before audio, so if the audio step throws, the video entries already
            // added stay and the result can be valid with no audio.
            add(analyzer.getVideoInfo(), result.getVideoEntries());
            add(analyzer.getAudioInfo(), result.getAudioEntries());
        } catch (IOException | RuntimeException e) {
            // no usable moov: the result stays invalid
        }
        return result;
    }

    private static void add(MediaInfo info, List<MediaCheckResult.Sample> out) {
        if (info == null) {
            return;
        }
        MediaInfo.SampleTable t = info.samples;
        for (int i = 0; i < t.count; i++) {
            // Only a sync flag equal to 1 marks a sync sample, and the table's arrays are read
            // only up to count.
            out.add(new MediaCheckResult.Sample(t.offsets[i], t.sizes[i], t.timestamps[i], t.syncFlags[i] == 1));
        }
    }
}
