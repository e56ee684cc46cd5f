/*
 * Repairs a broken MP4 by giving an Mp4Repairer its source, destination and track formats, and
 * passes the repairer's callbacks on to one listener on a single 0–100 progress scale. start()
 * first asks MediaChecker whether the source can be used as it is. If not, the requested
 * resolution is widened to the screen's aspect ratio, and audio and video formats with
 * codec-specific data are looked for in the reference recordings, with generated formats as the
 * fallback. Preparation reports 0–20 and the repairer's own progress is mapped onto 20–100. The
 * started flag is shared by start() and stop(), so a stop() during preparation makes start()
 * report success without running the repairer.
 */
package com.dorvito.screen.recorder.media;

import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorvito.screen.recorder.media.mp4.parser.check.MediaChecker;
import com.dorvito.screen.recorder.media.mp4.parser.check.MediaCheckResult;
import com.dorvito.screen.recorder.media.mp4repair.Mp4Repairer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the repairer's callback in the constructor, so every repairer event goes
 * through the callback methods at the end of this class before it reaches listener.
 */
public class BrokenVideoRepairer implements Mp4Repairer.RepairCallback {
    /**
     * Requested output parameters. A non-positive sampleRate or channelCount, or a non-positive
     * width, height or frameRate, means that track is not searched for in the reference files.
     */
    private final RepairParams repairParams = new RepairParams();
    private final List<File> inputFiles = new ArrayList<File>();
    private Mp4Repairer.RepairCallback listener;
    private Mp4Repairer repairer;
    private boolean started = false;
    /**
     * Starts at -1 so the first 0 is sent. Repeated values are dropped, so the 20 at the end of
     * the reference scan and the 20 sent after preparation give one callback.
     */
    private int lastProgress = -1;
    /**
     * Set when a reference recording supplied a usable format, so generateFormats does not
     * overwrite that track's format on the repairer.
     */
    private boolean audioFound = false;
    private boolean videoFound = false;
    private int screenLongSide;
    private int screenShortSide;

    public BrokenVideoRepairer(Context context) {
        repairer = new Mp4Repairer();
        repairer.setListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        Context appCon = context.getApplicationContext();
        WindowManager wm = (WindowManager) appCon.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // The sides are stored without orientation, so adjustResolution can apply the screen's
        // aspect ratio to either a landscape or a portrait request.
        screenLongSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenShortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public void setListener(Mp4Repairer.RepairCallback l) {
        listener = l;
    }

    public void setInputPath(String path) {
        repairer.setSourcePath(path);
    }

    public void setOutputPath(String path) {
        repairer.setDestPath(path);
    }

    /**
     * Files are appended and never cleared. The scan takes each track's format from the first file
     * that matches it, so list order decides which recording is used.
     */
    public void addReferenceFiles(List<File> paths) {
        inputFiles.addAll(paths);
    }

    /**
     * Values are copied into the existing holder, so later changes to p have no effect, and a null
     * p keeps the current values.
     */
    public void setRepairParams(RepairParams p) {
        repairParams.copyFrom(p);
    }

    /**
     * A missing or empty source path throws before any callback. Later failures during preparation
     * are reported through onError and not thrown. A second call while started is ignored.
     */
    public void start() {
        if (started) {
            return;
        }
        String mp4Path = repairer.getSourcePath();
        if (TextUtils.isEmpty(mp4Path) || !new File(mp4Path).exists()) {
            throw new IllegalArgumentException("The broken video <" + mp4Path + "> is not exists");
        }
        started = true;
        notifyStart(repairer);
        notifyProgress(repairer, 0);
        try {
            prepareParams(mp4Path);
            notifyProgress(repairer, 20);
            // stop() may have cleared started during preparation. In that case the repairer is not
            // run and onSuccess is sent.
            if (started) {
                repairer.start();
            } else {
                notifyComplete(repairer);
            }
        } catch (Exception e) {
            notifyError(repairer, e);
        }
    }

    public void stop() {
        // Clearing started also ends the reference scan at its next file, because the scan checks
        // the flag before each one.
        repairer.cancel();
        started = false;
    }

    /**
     * If the source passes the check, repairParams is left untouched and no format search is done.
     */
    private void prepareParams(String path) {
        if (tryUseSourceFormat(path)) {
            return;
        }
        adjustResolution();
        prepareMediaFormat(path);
    }

    /**
     * A valid check result alone is handed to the repairer. The invalid result is simply dropped.
     */
    private boolean tryUseSourceFormat(String inputFile) {
        MediaCheckResult info = MediaChecker.check(inputFile);
        if (info.isValid()) {
            repairer.setCheckResult(info);
            return true;
        }
        return false;
    }

    /**
     * The short side is kept and the long side is recomputed from the screen ratio. For example,
     * on a 2400x1080 screen (ratio about 2.22) a 720x1280 request becomes 720x1600, which is
     * already a multiple of 16. A side of 1080 would round up to 1088.
     */
    private void adjustResolution() {
        int long_side = screenLongSide;
        int short_side = screenShortSide;
        int w = repairParams.width;
        int h = repairParams.height;
        if (w >= h) {
            //landscape
            w = (int) (h * (long_side * 1.0f / short_side));
        } else {
            //portrait
            h = (int) (w * (long_side * 1.0f / short_side));
        }
        // round up to a multiple of 16
        w = (w + 15) & (~0xf);
        h = (h + 15) & (~0xf);
        repairParams.width = w;
        repairParams.height = h;
        Logger.log("dmre", "resize to [" + repairParams.width + "x" + repairParams.height
                + "] based on screen size [" + long_side + "x" + short_side + "]");

    }

    private void prepareMediaFormat(String inputFile) {
        // The "_basic_" test only chooses the wording of the log line in the scan.
        if (findFormatInRecordings(inputFile.contains("_basic_"))) {
            return;
        }
        generateFormats();
    }

    // Looks through earlier recordings for formats that match the repair params and carry codec data
    private boolean findFormatInRecordings(boolean basicMode) {
        Logger.log("dmre", "prepare media format from " + (basicMode ? "basic" : "advanced") + " recorded videos");
        audioFound = false;
        videoFound = false;
        try {
            // These flags only say whether the parameters are positive. A track with unset
            // parameters starts as already matched and is never searched for.
            boolean isSampleRateMatched = repairParams.sampleRate > 0 && repairParams.channelCount > 0;
            boolean isResolutionMatched = repairParams.width > 0 && repairParams.height > 0 && repairParams.frameRate > 0;
            boolean matchAudio = !isSampleRateMatched;
            boolean matchVideo = !isResolutionMatched;

            List<File> checkFiles = inputFiles;
            int i = 0;
            for (File file : checkFiles) {
                if (!started) {
                    return false;
                }
                // The scan's share of progress, for example 6, 13 and 20 for three files through
                // integer division. An empty list sends nothing and returns false.
                int progress = 20 * ++i / checkFiles.size();
                notifyProgress(repairer, progress);

                String path = file.getPath();
                // Index 0 is treated as the audio track and index 1 as the video track. Any
                // exception, such as from reading a file, ends the whole scan with false and keeps
                // the formats already set on the repairer.
                MediaFormat[] mf = MediaTrackUtil.getTrackFormats(path);
                // Once a track has matched it is not checked again. Each failed check clears that
                // track's format on the repairer, so the format always comes from the matching
                // file.
                if (isResolutionMatched && !matchVideo) {
                    matchVideo = videoFound = matchVideoFormat(repairParams, mf[1]);
                }
                if (isSampleRateMatched && !matchAudio) {
                    matchAudio = audioFound = matchAudioFormat(repairParams, mf[0]);
                }
                if (matchAudio && matchVideo) {
                    return true;
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    private void generateFormats() {
        // Width, height, sample rate and channel count are read back from the created formats, so
        // the matches below compare against the formats' own values.
        MediaFormat videoOutputFormat = MediaTrackUtil.createVideoFormat("video/avc", -1, -1, repairParams.width, repairParams.height, repairParams.frameRate);
        MediaFormat audioOutputFormat = MediaTrackUtil.createAudioFormat("audio/mp4a-latm", repairParams.sampleRate, repairParams.channelCount, 128000);

        if (videoOutputFormat != null) {
            videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, repairParams.frameRate);
            repairParams.width = videoOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
            repairParams.height = videoOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
        if (audioOutputFormat != null) {
            repairParams.sampleRate = audioOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            repairParams.channelCount = audioOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        // A generated format reaches the repairer only if it already carries codec-specific data.
        // Otherwise the repairer's format is set to null, unless a reference file already supplied one.
        if (!audioFound) {
            matchAudioFormat(repairParams, audioOutputFormat);
        }
        if (!videoFound) {
            matchVideoFormat(repairParams, videoOutputFormat);
        }
    }

    /**
     * Besides returning the result, this sets or clears the repairer's audio format. A null format
     * returns false and leaves the repairer alone, and a missing key reads as -1, which never
     * equals a positive parameter.
     */
    private boolean matchAudioFormat(RepairParams repairParams, MediaFormat audioFormat) {
        if (audioFormat == null) {
            return false;
        }
        int sampleRate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_SAMPLE_RATE, -1);
        int channelCount = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, -1);

        if (repairParams.sampleRate == sampleRate && repairParams.channelCount == channelCount
                && audioFormat.containsKey("csd-0")) {
            repairer.setAudioFormat(audioFormat);
            return true;
        } else {
            repairer.setAudioFormat((MediaFormat) null);
            return false;
        }
    }

    /**
     * Video also needs csd-1 as well as csd-0. The requested frame rate is written into the format
     * object itself before it is handed to the repairer.
     */
    private boolean matchVideoFormat(RepairParams repairParams, MediaFormat videoFormat) {
        if (videoFormat == null) {
            return false;
        }
        int width = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_WIDTH, -1);
        int height = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_HEIGHT, -1);

        if (repairParams.width == width && repairParams.height == height
                && videoFormat.containsKey("csd-0")
                && videoFormat.containsKey("csd-1")) {
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, repairParams.frameRate);
            repairer.setVideoFormat(videoFormat);
            return true;
        } else {
            repairer.setVideoFormat((MediaFormat) null);
            return false;
        }
    }

    private void notifyStart(Mp4Repairer repairer) {
        if (listener != null) {
            listener.onStart(repairer);
        }
    }

    private void notifyOutputPath(Mp4Repairer repairer, String path) {
        if (listener != null) {
            listener.onOutputPath(repairer, path);
        }
    }

    /**
     * lastProgress is shared by the preparation phase and the repair phase, so a value equal to
     * the last one sent from either phase is dropped.
     */
    private void notifyProgress(Mp4Repairer repairer, int progress) {
        if (progress == lastProgress) {
            return;
        }
        lastProgress = progress;
        if (listener != null) {
            listener.onProgress(repairer, progress);
        }
    }

    private void notifyComplete(Mp4Repairer repairer) {
        if (listener != null) {
            listener.onSuccess(repairer);
        }
    }

    private void notifyError(Mp4Repairer repairer, Exception e) {
        Logger.log("dmre", "notifyError: " + e);
        if (listener != null) {
            listener.onError(repairer, e);
        }
    }

    /**
     * Left empty because start() has already sent the start event itself.
     */
    @Override
    public void onStart(Mp4Repairer repairer) {
    }

    @Override
    public void onProgress(Mp4Repairer repairer, int progress) {
        // Maps the repairer's 0–100 onto 20–100 with integer math. For example, 50 becomes 20 +
        // 4000 / 100 = 60, and 100 becomes 100.
        notifyProgress(repairer, 20 + progress * 80 / 100);
    }

    @Override
    public void onOutputPath(Mp4Repairer repairer, String outputPath) {
        notifyOutputPath(repairer, outputPath);
    }

    @Override
    public void onError(Mp4Repairer repairer, Exception reason) {
        notifyError(repairer, reason);
    }

    @Override
    public void onSuccess(Mp4Repairer repairer) {
        notifyComplete(repairer);
    }

    /**
     * A mutable holder whose fields are rewritten during preparation, so after start() its values
     * can differ from those passed to setRepairParams.
     */
    public static class RepairParams {
        public int width;
        public int height;
        public int frameRate;

        public int sampleRate;
        public int channelCount;

        public void copyFrom(RepairParams p) {
            if (p == null) {
                return;
            }
            set(p.width, p.height, p.frameRate, p.sampleRate, p.channelCount);
        }

        public void set(int width, int height, int frameRate, int sampleRate, int channelCount) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public String toString() {
            return ">>RepairParams[width:" + width + " height:" + height + " frameRate:" + frameRate
                    + " sampleRate:" + sampleRate + " channelCount:" + channelCount + "]";
        }
    }
}
