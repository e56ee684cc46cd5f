/*
 * Collects the inputs for repairing a broken mp4, then runs the repair on a background thread in
 * two stages: a BrokenMp4Parser extracts tracks and a sample index, and a RepairTask writes them
 * to the destination path. Progress from both stages is merged into one 0 to 100 scale split at
 * 30, or at 60 when the parser must rebuild the sample table. An error or a cancellation deletes
 * the destination file after the listener is told. Setters must be called before start, since the
 * runner copies the paths and formats when it is created.
 */
package com.dorvito.screen.recorder.media.mp4repair;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.mp4.parser.check.MediaCheckResult;
import com.dorvito.screen.recorder.media.mp4repair.track.BaseTrack;
import com.dorvito.screen.recorder.media.mp4repair.util.RepairException;
import com.dorvito.screen.recorder.media.mp4repair.util.SampleIndex;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Mp4Repairer {
    /**
     * The current runner; start cancels a previous one before replacing it.
     */
    private RepairRunner task;
    private RepairCallback listener;
    private String sourcePath;
    private String destPath;
    private MediaCheckResult moovCache;

    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    private Map<String,String> extras;

    public void setListener(RepairCallback listener) {
        this.listener = listener;
    }

    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    public void setDestPath(String path) {
        this.destPath = path;
    }

    public void setAudioFormat(MediaFormat aFormat) {
        // An audio format lacking any required key is stored as null, which makes the parser build
        // no audio track instead of failing.
        if (aFormat == null || !aFormat.containsKey(MediaFormat.KEY_MIME) ||
                !aFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ||
                !aFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) || !aFormat.containsKey("csd-0")) {
            aFormat = null;
        }
        this.audioFormat = aFormat;
    }

    public void setVideoFormat(MediaFormat vFormat) {
        // A video format lacking any required key is stored as null, which makes the run fail with
        // a RepairException.
        if (vFormat == null || !vFormat.containsKey(MediaFormat.KEY_MIME) ||
                !vFormat.containsKey(MediaFormat.KEY_WIDTH) ||
                !vFormat.containsKey(MediaFormat.KEY_HEIGHT) || !vFormat.containsKey("csd-0")
                || !vFormat.containsKey("csd-1")) {
            vFormat = null;
        }

        this.videoFormat = vFormat;
    }

    public void setCheckResult(MediaCheckResult checkResult) {
        // A valid check result overrides the source and destination paths; an invalid one only
        // clears the cache and keeps paths already set.
        if(checkResult.isValid()){
            this.moovCache = checkResult;
            setSourcePath(checkResult.getSourcePath());
            setDestPath(checkResult.getDestPath());
        } else {
            this.moovCache = null;
        }
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void start() {
        // Validation runs on the caller's thread and throws before any callback is made.
        if (TextUtils.isEmpty(sourcePath) || !(new File(sourcePath).exists())) {
            throw new IllegalArgumentException("The broken video <" + sourcePath + "> is not exists");
        }

        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("You must set dest video path first");
        }

        if (task != null) {
            task.cancel();
        }
        task = new RepairRunner(audioFormat, videoFormat,moovCache, extras);
        new Thread(task, "mp4repair").start();
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart(Mp4Repairer.this);
        }
    }

    private void notifySuccess(String outPath) {
        if (listener != null) {
            listener.onSuccess(this, outPath);
        }
    }

    private void notifyCancelled(String outPath) {
        if (listener != null) {
            listener.onCancelled(this);
        }
        // The partial output is deleted after the listener has been told.
        FileHelper.deleteFile(new File(outPath), false);
    }

    private void notifyError(Exception error, String outPath) {
        if (listener != null) {
            listener.onError(this, error);
        }
        FileHelper.deleteFile(new File(outPath), false);
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    /**
     * Repair events. onSuccess(processor, filePath) goes on to onOutputPath / onRepaired; a repair
     * that ends without output (onCancelled) goes on to onSuccess(processor) / onFinished.
     */
    public interface RepairCallback {
        default void onStart(Mp4Repairer processor) {
            onStarted(processor);
        }

        default void onStarted(Mp4Repairer processor) {
        }

        void onProgress(Mp4Repairer processor, int progress);

        void onError(Mp4Repairer processor, Exception error);

        default void onSuccess(Mp4Repairer processor, String filePath) {
            onOutputPath(processor, filePath);
        }

        default void onOutputPath(Mp4Repairer processor, String filePath) {
            onRepaired(processor, filePath);
        }

        default void onRepaired(Mp4Repairer processor, String filePath) {
        }

        default void onSuccess(Mp4Repairer processor) {
            onFinished(processor);
        }

        default void onFinished(Mp4Repairer processor) {
        }

        default void onCancelled(Mp4Repairer processor) {
            onSuccess(processor);
        }
    }

    private class RepairRunner implements Runnable {
        private boolean cancelled = false;
        private RepairTask worker = new RepairTask();
        private BrokenMp4Parser parser = new BrokenMp4Parser();
        /**
         * Split point of the overall progress: parsing fills 0 up to this value and rebuilding
         * fills the rest.
         */
        private int progressScale = 30;

        private MediaFormat audioFormat;
        private MediaFormat videoFormat;

        private Map<String,String> extras;
        private MediaCheckResult moovCache;
        /**
         * Copied when the runner is built, so setters called during a repair do not affect it.
         */
        private final String sourcePath = Mp4Repairer.this.sourcePath;
        private final String destPath = Mp4Repairer.this.destPath;

        RepairRunner(MediaFormat aFormat, MediaFormat vFormat, MediaCheckResult moovCache, Map<String,String> params) {
            audioFormat = aFormat;
            videoFormat = vFormat;
            extras = params;
            this.moovCache = moovCache;
        }

        /**
         * Stops whichever stage is running; the flag makes a stage that still finishes report
         * cancellation instead of going on.
         */
        void cancel() {
            cancelled = true;
            parser.stop();
            worker.stop();
        }

        @Override
        public void run() {
            notifyStart();
            notifyProgress(0);
            try {
                // Without a video format the parser could not build its video track, so this fails
                // before the parser starts.
                if (videoFormat == null) {
                    throw new RepairException("No video format found!");
                }
                Logger.log("mre", "aFormat:" + audioFormat);
                Logger.log("mre","vFormat:" + videoFormat);
                startParser(audioFormat,videoFormat,moovCache);
            } catch (Exception e) {
                notifyError(e, destPath);
            }
        }

        private void startParser(final MediaFormat aFormat, final MediaFormat vFormat, final MediaCheckResult moovCache) {
            parser.start(sourcePath, aFormat,vFormat,moovCache, new BrokenMp4Parser.ParseListener() {
                int lastProgress = -1;

                @Override
                public void onFinished(BrokenMp4Parser processor, Exception error, List<BaseTrack> tracks, SampleIndex index) {
                    // An error takes precedence over cancellation; otherwise a finished parse goes
                    // straight on to the rebuild, on the parser's thread.
                    if (error != null) {
                        notifyError(error, destPath);
                    }
                    else if (cancelled) {
                        notifyCancelled(destPath);
                    }
                    else {
                        startRebuild(tracks, index);
                    }
                }

                @Override
                public void onProgress(BrokenMp4Parser processor, int progress) {
                    // Example with scale 30: parse progress 50 becomes 15; inputs that map to the
                    // same number, such as 1 and 2 both giving 0, are sent once.
                    progress = progress * progressScale / 100;
                    if (progress != this.lastProgress) {
                        this.lastProgress = progress;
                        notifyProgress(progress);
                    }
                }

                @Override
                public void onSource(BrokenMp4Parser.ParseSource source) {
                    // Affects only later progress: with scale 60 a parse at 50 maps to 30, and the
                    // rebuild then covers 60 to 100.
                    if (source == BrokenMp4Parser.ParseSource.REBUILD) {
                        progressScale = 60;
                    }
                    else {
                        progressScale = 30;
                    }
                }
            });
        }

        private void startRebuild(List<BaseTrack> tracks, SampleIndex indexMap) {
            worker.start(tracks,extras, sourcePath, indexMap, destPath, new RepairTask.RepairListener() {
                int lastProgress = -1;
                @Override
                public void onError(RepairTask processor, Exception error) {
                    // RepairTask reports completion through onError: a null error means it
                    // finished, and the cancelled flag then chooses between cancellation and
                    // success.
                    if (error != null) {
                        notifyError(error, destPath);
                    }
                    else if (cancelled && new File(sourcePath).exists()) {
                        notifyCancelled(destPath);
                    }
                    else {
                        notifySuccess(destPath);
                    }
                }

                @Override
                public void onProgress(RepairTask processor, int progress) {
                    // Example with scale 30: rebuild progress 50 maps to 30 + 70 × 50 / 100 = 65,
                    // and 0 maps to 30, continuing where parsing ended.
                    progress = progressScale + (100 - progressScale) * progress / 100;
                    if (progress != this.lastProgress) {
                        this.lastProgress = progress;
                        notifyProgress(progress);
                    }
                }
            });
        }
    }
}
