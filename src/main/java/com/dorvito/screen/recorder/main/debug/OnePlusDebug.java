/*
 * Reports playback and parsing problems for a video file to analytics and the event logger. The
 * debugEnabled flag comes from DeviceRomUtils.isOnePlus() and gates the error-level logging and
 * the deeper analysis. reportFileNotFound always sends a bundle event. reportPlayError logs an
 * error and calls analyzeVideo. analyzeVideo builds one description string on a background thread
 * by probing the file, the track extractor and the MP4 analyzer, then hands that string to
 * reportParseInfo.
 */
package com.dorvito.screen.recorder.main.debug;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.analyzer.MediaAnalyzer;
import com.dorvito.screen.recorder.media.analyzer.MediaInfo;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class OnePlusDebug {
    /**
     * Evaluated once at class load, so it stays fixed for the life of the process.
     */
    private static final boolean debugEnabled = DeviceRomUtils.isOnePlus();

    public static void reportFileNotFound(String path, String source) {
        // Only the exception log depends on the flag; the bundle below is sent to both Analytics
        // and EventLogger on every call.
        if (debugEnabled) {
            Analytics.logError(new FileNotFoundException(path + " not found. <" + source + ">"));
        }
        Bundle bundle = new Bundle();
        bundle.putString("event", "play_file_not_found");
        bundle.putString("value", path);
        bundle.putString("source", source);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportPlayError(String path, String what) {
        if (debugEnabled) {
            Analytics.logError(new PlayErrorException(what));
            analyzeVideo(path, "playError");
        }
    }

    public static void analyzeVideo(final String path, final String source) {
        // Nothing is done without the flag or below API 26 (Android O).
        if (!debugEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The probing runs on the ThreadUtils executor, so this method returns before the file is
        // examined or anything is reported.
        ThreadUtils.execute(() -> {
            // Segments are joined with underscores, for example
            // "/sdcard/a.mp4_playError_MediaExtractorOK_true_false_MP4Parser_..._android29".
            StringBuilder desc = new StringBuilder(path + "_" + source);
            if (!FileHelper.fileExists(path)) {
                desc.append("_FileNotFound");
            }
            MediaFormat[] mediaFormats = MediaTrackUtil.getTrackFormats(path);
            // A non-null entry at index 1 counts as extractor success, and whether index 0 is
            // non-null is appended as "true" or "false".
            if (mediaFormats[1] != null) {
                desc.append("_MediaExtractorOK_true_")
                        .append(mediaFormats[0] != null);
            } else {
                desc.append("_MediaExtractorFailed");
            }

            MediaAnalyzer mediaAnalyzer = new MediaAnalyzer();
            mediaAnalyzer.setDebug(true);
            try {
                mediaAnalyzer.start(path);
                MediaInfo mediaInfo = mediaAnalyzer.getMediaInfo();
                if (mediaInfo != null) {
                    desc.append("_MP4Parser_")
                            .append(mediaInfo.mime)
                            .append("_")
                            .append(mediaInfo.videoInfo.width)
                            .append("_")
                            .append(mediaInfo.samples.count)
                            .append("_")
                            .append(mediaAnalyzer.getLastError());
                } else {
                    desc.append("_MP4ParserNoVideoTrack");
                }
            } catch (Exception e) {
                // The exception message and its cause's message are appended with no separator
                // between them, and the analyzer's last error is added only if it is non-empty.
                desc.append("_MP4ParserFailed_")
                        .append(e.getMessage())
                        .append(e.getCause() != null ? e.getCause().getMessage() : "");

                String lastError = mediaAnalyzer.getLastError();
                if (!TextUtils.isEmpty(lastError)) {
                    desc.append("_").append(lastError);
                }
            }
            // The SDK level closes every description, whichever parser branch ran.
            desc.append("_android").append(Build.VERSION.SDK_INT);
            reportParseInfo(desc.toString());
        });
    }

    /**
     * Sends the same text twice: as a bundle event and as a logged exception. It has no flag check
     * of its own and relies on analyzeVideo's guard.
     */
    private static void reportParseInfo(String info) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "one_plus_parse_info");
        bundle.putString("value", info);
        Analytics.logBundle("other", bundle);
        Analytics.logError(new VideoParseInfo(info));
    }

    @Keep
    private static class FileNotFoundException extends Exception {
        FileNotFoundException(String message) {
            super(message);
        }
    }

    @Keep
    private static class PlayErrorException extends Exception {
        PlayErrorException(String message) {
            super(message);
        }
    }

    @Keep
    private static class VideoParseInfo extends Exception {
        VideoParseInfo(String message) {
            super(message);
        }
    }
}
