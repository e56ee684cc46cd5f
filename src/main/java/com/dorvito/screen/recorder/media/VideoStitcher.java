/*
 * Joins a list of clips into one MP4 file on a background thread and reports start, progress,
 * finish, cancellation and errors through a listener whose callbacks are posted to a Handler.
 * start() checks the sources, builds a StitchTask from a snapshot of the extra audio clips,
 * overlays and audio effects, and runs it on a new thread. The task first reads every video clip
 * to pick one output size, bitrate, frame rate and AVC profile, taken from the longest clip. It
 * then feeds each clip in turn through a MediaPipeline, moves the pipeline's sample times onto one
 * continuous timeline, and writes the samples to a shared Mp4Recorder. The stitcher and its task
 * share the started flag and the currentTask reference under the stitcher's lock, and the notify
 * methods drop callbacks from a task that a newer one has replaced.
 */
package com.dorvito.screen.recorder.media;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.analyzer.MediaAnalyzer;
import com.dorvito.screen.recorder.media.format.avc.CodecProfile;
import com.dorvito.screen.recorder.media.analyzer.MediaInfo;
import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.mp4.Mp4Recorder;
import com.dorvito.screen.recorder.media.pipeline.MediaPipeline;
import com.dorvito.screen.recorder.media.audioprocess.AudioClip;
import com.dorvito.screen.recorder.media.audioprocess.AudioInfo;
import com.dorvito.screen.recorder.media.audioprocess.AudioSpeedProcessor;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedController;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.imageprocessing.ImageProcessor;
import com.dorvito.screen.recorder.media.imageprocessing.VideoProcessor;
import com.dorvito.screen.recorder.media.util.BitmapLoader;
import com.dorvito.screen.recorder.media.util.CodecSelector;
import com.dorvito.screen.recorder.media.util.CodecUtil;
import com.dorvito.screen.recorder.media.util.DeviceInfo;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.media.util.RangeUtil;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The class to stitch some video clips into one. Each clip has some info like crop, rotation, speed etc.
 */

public class VideoStitcher {
    /**
     * Every callback is posted to the Handler created in start(), so it runs on that Handler's
     * looper and not on the stitching thread.
     */
    public interface StitchListener {
        void onStart();

        /**
         * Values run from 0 to 100, and a value equal to the last one sent is not sent again.
         */
        void onProgress(int percent);

        void onError(Exception e);

        /**
         * The duration is the one Mp4Recorder passes to its own onFinished callback.
         */
        void onFinished(String destFile, long duration);

        void onCancelled();
    }

    /**
     * The task changes these public fields while it runs: prepareSources clamps startMs and endMs,
     * and stitchSource may replace or clear watermark. The task copies only the list, so the
     * caller's Clip objects see those changes. For type-1 clips, T must be a String, because
     * validateSources and prepareSources cast path to String.
     */
    public static class Clip<T> {
        // 1 marks a video clip, 16 the other kind of clip
        public int type = 1;
        /**
         * For type-1 clips this must name an existing file. For type-16 clips it only has to be
         * non-null, and stitchSource passes it on as encodeParams.source.
         */
        public T path;
        /**
         * A negative value is raised to 0 in prepareSources.
         */
        public long startMs;
        /**
         * prepareSources resets this to the file duration when it is past that duration, or when
         * it is non-negative and below startMs. A negative value is kept, and the clip's length is
         * then the whole file.
         */
        public long endMs;
        /**
         * When this is 0 or less, the clip's audio track does not set the task's hasAudio flag.
         */
        public float speed;
        /**
         * A value of 90 or 270 swaps width and height when the output size is worked out.
         */
        public int rotation;
        public RectF cropRect;
        public boolean mirrored;
        /**
         * SpeedController uses these ranges to turn the clip's source length into its output
         * length.
         */
        public List<SpeedRange> effects;
        /**
         * Kept only when it is enabled and a pipeline from an earlier clip exists, because its
         * source bitmap is a frame taken from that earlier pipeline.
         */
        public FilterConfig watermark;

        /**
         * When false, the clip's pipeline gets no overlay timeline.
         */
        public boolean overlayEnabled;
        /**
         * When false, the clip's pipeline gets no audio effect queue.
         */
        public boolean audioEffectEnabled;
        /**
         * UNKNOWN means the task's own scale type is used for this clip.
         */
        public ScaleUtil.ScaleType scaleType;

        /**
         * A clip of video to stitch.
         */
        public Clip(T videoPath, long rangeStart, long rangeEnd, float speed,
                    int rotation, RectF cropRect, boolean flipped, List<SpeedRange> speeds) {
            this.path = videoPath;
            this.startMs = rangeStart;
            this.endMs = rangeEnd;
            this.speed = speed;
            this.rotation = rotation;
            this.cropRect = cropRect;
            this.mirrored = flipped;
            this.effects = speeds;

            // New clips take part in overlays and audio effects by default and leave scaling to
            // the task.
            overlayEnabled = true;
            audioEffectEnabled = true;
            scaleType = ScaleUtil.ScaleType.UNKNOWN;
        }

        public boolean isVideo() {
            return type == 1;
        }

        public boolean isAudio() {
            return type == 16;
        }
    }

    /**
     * Extra audio clips are mixed into the output by AudioInfo. Each new task copies this list, so
     * later calls to setClips do not change a task that is already running.
     */
    private final List<AudioClip> clips = new ArrayList<>();
    /**
     * This list is handed to each new task, which builds an ItemTimeline from it only when it is
     * non-empty.
     */
    private final List<TimelineItem> videoOverlays = new ArrayList<>();
    /**
     * Each new task builds a TimedItemQueue from this list when it is non-empty. A non-empty queue
     * also makes the task widen portrait output to 16:9.
     */
    private final List<TimedItem> audioEffects = new ArrayList<>();
    private StitchListener listener;
    private Handler handler;
    /**
     * -1 means no cap, because only values above 0 are applied.
     */
    private int maxHeight;
    /**
     * The fixed size applies only when both outputWidth and outputHeight are above 0.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Blocks a second start. stop() and cancel() reset it, and so do the finished, cancelled and
     * error notifications.
     */
    private boolean started;
    private StitchTask currentTask;

    public VideoStitcher() {
        maxHeight = -1;
        outputWidth = outputHeight = -1;
    }

    /**
     * Set some extra audio clips.
     */
    public synchronized void setClips(List<AudioClip> clips) {
        // The list is cleared first, so passing null or an empty list removes every extra clip.
        this.clips.clear();
        if (clips != null && !clips.isEmpty()) {
            this.clips.addAll(clips);
        }
    }

    /**
     * Set video overlays.
     */
    public synchronized void setVideoOverlays(List<TimelineItem> overlays) {
        videoOverlays.clear();
        if (overlays != null) {
            videoOverlays.addAll(overlays);
        }
    }

    /**
     * Set audio effects.
     */
    public synchronized void setAudioEffects(List<TimedItem> effects) {
        audioEffects.clear();
        if (effects != null) {
            audioEffects.addAll(effects);
        }
    }

    /**
     * Set the max height of the output video, a higher output is scaled down to it.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Set a fixed output size.
     */
    public void setOutputSize(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    /**
     * Start this stitcher, can stop() or cancel().
     * Returns 0 when started, 1 when a source is invalid, 2 when already started.
     */
    public int start(String destFile, List<Clip> sources) {
        // An empty path or an empty source list is a programming error and throws. An unusable
        // source is a runtime condition and returns a code.
        if (TextUtils.isEmpty(destFile)) {
            throw new IllegalArgumentException("[start] destPath cannot be empty");
        }
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("[start] sources cannot be empty");
        }
        // Sources are checked before the started flag, so bad sources return 1 even while a task
        // is running.
        if (!validateSources(sources)) {
            Logger.error("dvsr", "[start] source error");
            return 1;
        }

        if (started) {
            Logger.error("dvsr", "[start] has started");
            return 2;
        }
        started = true;

        // The Handler is rebuilt on each start, so callbacks follow the looper of the thread that
        // made the latest call.
        createHandler();

        // An old output file is removed before the task writes anything.
        FileHelper.deleteFile(new File(destFile), false);

        // A leftover task is cancelled before it is replaced. From then on isCurrentTask rejects
        // its callbacks, because currentTask points to the new task.
        if (currentTask != null) {
            currentTask.cancel();
        }
        // The task takes its own copies of the source and audio clip lists, so changing the
        // stitcher's lists later does not affect it.
        currentTask = new StitchTask(destFile, sources, clips,
                videoOverlays, audioEffects);
        currentTask.setMaxHeight(maxHeight);
        currentTask.setOutputSize(outputWidth, outputHeight);

        // Each start runs its task on a new thread named StitchTask.
        Thread t = new Thread(currentTask, "StitchTask");
        t.start();
        return 0;
    }

    /**
     * Stop the running task.
     */
    public void stop() {
        // Clearing currentTask makes isCurrentTask return true for the old task, so that task's
        // final callback still reaches the listener.
        if (!started) {
            return;
        }
        started = false;
        if (currentTask != null) {
            currentTask.stop();
            currentTask = null;
        }
    }

    /**
     * Cancel the running task.
     */
    public void cancel() {
        // Unlike stop(), this also marks the task as cancelled, so when the recorder finishes, the
        // file is deleted and onCancelled is sent.
        if (!started) {
            return;
        }
        Logger.debug("dvsr", "cancel");
        started = false;
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * Set the listener, its callbacks are posted to the looper of the thread that called start().
     */
    public synchronized void setListener(StitchListener listener) {
        this.listener = listener;
    }

    /**
     * Looper.myLooper() returns null on a thread without a looper, such as a plain worker thread.
     * Callbacks then go to the main looper.
     */
    private void createHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * The check fails on the first bad clip. Examples are a type-1 clip whose file is missing, or
     * a type-16 clip with a null path. Clips of any other type always pass.
     */
    private boolean validateSources(List<Clip> sources) {
        for (Clip source : sources) {
            // The cast runs only for type-1 clips. A non-String path on such a clip would throw
            // ClassCastException here.
            String localPath = source.isVideo() ? (String) source.path : null;
            if (source.isVideo()
                    && (TextUtils.isEmpty(localPath) || !new File(localPath).exists())) {
                return false;
            }
            if (source.isAudio() && source.path == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * This returns true when no task is current. After stop(), cancel() or a final notification
     * has cleared currentTask, the late callbacks of the old task still get through.
     */
    private synchronized boolean isCurrentTask(StitchTask who) {
        return currentTask == null || currentTask == who;
    }

    /**
     * The listener is read under the stitcher's lock and captured into the Runnable, so a
     * setListener call after posting does not redirect this callback.
     */
    private synchronized void notifyStarted(final StitchTask source) {
        if (!isCurrentTask(source)) {
            return;
        }
        if (listener != null) {
            final StitchListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onStart();
                }
            });
        }
    }

    private synchronized void notifyProgress(final StitchTask source, final int progress) {
        if (!isCurrentTask(source)) {
            return;
        }
        if (listener != null) {
            final StitchListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onProgress(progress);
                }
            });
        }
    }

    /**
     * Clearing started and currentTask here lets start() run again after a task ends.
     */
    private synchronized void notifyFinished(final StitchTask source, final String destPath, final long duration) {
        if (!isCurrentTask(source)) {
            return;
        }
        started = false;
        currentTask = null;
        if (listener != null) {
            final StitchListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onFinished(destPath, duration);
                }
            });
        }
    }

    private synchronized void notifyCancelled(final StitchTask source) {
        if (!isCurrentTask(source)) {
            return;
        }
        started = false;
        currentTask = null;
        if (listener != null) {
            final StitchListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onCancelled();
                }
            });
        }
    }

    /**
     * Like the other final notifications, this also clears started and currentTask before it
     * posts.
     */
    private synchronized void notifyError(final StitchTask source, final Exception error) {
        if (!isCurrentTask(source)) {
            return;
        }
        started = false;
        currentTask = null;
        if (listener != null) {
            final StitchListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onError(error);
                }
            });
        }
    }

    /**
     * One run of the stitching job. run() uses its own thread and works through the clips one at a
     * time. The pipeline and recorder listeners change the done flags and the timeline under this
     * task's monitor, and run() waits on the same monitor.
     */
    private class StitchTask implements Runnable {
        private final List<Clip> sources;
        private final List<AudioClip> audioClips;
        private ItemTimeline videoOverlays;
        private TimedItemQueue audioEffects;

        /**
         * Cleared by stop() and by the recorder's onFinished. Either one ends the per-clip wait
         * loop and skips the remaining clips.
         */
        private boolean running = true;
        private boolean cancelled = false;
        /**
         * These are set per clip when each track of the current pipeline reaches end of stream, or
         * when that track never started.
         */
        private boolean videoDone = false;
        private boolean audioDone = false;

        /**
         * A single object is created in prepareSources, and stitchSource overwrites its range,
         * crop, rotation, speed and filter fields for every video clip.
         */
        private VideoProcessor.VideoProcessFormat videoParams;
        private AudioSpeedProcessor.Format audioParams;
        private ImageProcessor.VideoProcessFormat encodeParams;

        private int maxHeight = -1;
        private int fixedWidth = -1;
        private int fixedHeight = -1;
        /**
         * Set only by handleError. Afterwards, samples are dropped and the recorder callbacks
         * delete the file without sending a second report.
         */
        private boolean aborted;
        private boolean hasAudio;
        /**
         * The source time of the last sample taken from the current clip. It is -1 until that
         * clip's first sample arrives.
         */
        private long lastVideoTimeUs;
        private long lastAudioTimeUs;

        /**
         * The total output length, used as the denominator when progress is worked out.
         */
        private long durationMs = 0;
        private MediaPipeline frameSource;
        private Mp4Recorder muxer;
        private AudioInfo audioMerger;
        /**
         * Starts as FIT_XY and becomes FIT_CENTER when audio effects or a fixed output size apply.
         */
        private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.FIT_XY;
        private String destPath;
        /**
         * Positions on the output timeline. These carry over from one clip to the next.
         */
        private long videoTimeUs = 0;
        private long audioTimeUs = 0;

        public StitchTask(String path, List<Clip> sources, List<AudioClip> clips,
                          List<TimelineItem> videoOverlays, List<TimedItem> audioEffects) {
            destPath = path;

            // Only the list is copied. The Clip objects are shared with the caller.
            this.sources = new ArrayList<>(sources.size());
            this.sources.addAll(sources);

            audioClips = new ArrayList<>(clips.size());
            audioClips.addAll(clips);

            // This stays null when there are no overlays, so every pipeline then gets null.
            if (videoOverlays != null && !videoOverlays.isEmpty()) {
                this.videoOverlays = new ItemTimeline(videoOverlays);
            }
            if (audioEffects != null && !audioEffects.isEmpty()) {
                TimedItemQueue queue = new TimedItemQueue(audioEffects);
                this.audioEffects = queue;
            }
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public void setOutputSize(int outputWidth, int outputHeight) {
            fixedWidth = outputWidth;
            fixedHeight = outputHeight;
        }

        /**
         * synchronized is needed so that notifyAll can wake the wait loop in run(), which waits on
         * this task's monitor.
         */
        public synchronized void stop() {
            running = false;
            notifyAll();
        }

        public void cancel() {
            cancelled = true;
            stop();
        }

        /**
         * aborted is set before cancel() so that the recorder callbacks delete the file silently.
         * The one report of the failure is the notifyError below.
         */
        private void handleError(Exception e) {
            Logger.error("dvsr", "handleError ");
            aborted = true;
            FileHelper.deleteFile(new File(destPath), false);
            cancel();
            notifyError(StitchTask.this, e);
        }

        @Override
        public void run() {
            notifyStarted(this);

            try {
                // Problems while preparing are returned, not thrown, so they go through
                // handleError just as exceptions do.
                Exception exception = prepareSources(sources);
                if (exception == null) {
                    // The recorder is created only after prepareSources has set durationMs. It
                    // comes before mergeAudioClips, which reads the audioParams that
                    // prepareSources built.
                    muxer = new Mp4Recorder(muxerListener);
                    muxer.setOutputPath(destPath);
                    mergeAudioClips();
                    // Clips are stitched strictly one after another, and the next clip starts only
                    // when the current one has ended.
                    for (Clip clip : sources) {
                        if (!running) {
                            break;
                        }
                        Logger.debug("dvsr", "stitch --- 1");
                        stitchSource(clip);
                        synchronized (this) {
                            // The loop wakes every 10 ms, or at once when stop() calls notifyAll.
                            // It ends when both tracks of the clip are done or the task has
                            // stopped.
                            while (running && !(videoDone && audioDone)) {
                                wait(10);
                            }
                        }
                        Logger.debug("dvsr", "stitch --- 2 " + running + " " + videoDone + " " + audioDone);
                    }
                } else {
                    handleError(exception);
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                handleError(e);
            }

            // If the recorder never started, no pipeline ever delivered formats, so the file holds
            // nothing useful. It is removed and reported as cancelled, unless handleError has
            // already reported an error.
            if (!aborted && muxer != null && !muxer.isStarted()) {
                FileHelper.deleteFile(new File(destPath), false);
                notifyCancelled(this);
            }

            // Resources are released whether the run succeeded, failed or stopped.
            releaseResources();
        }

        /**
         * The pipeline listener is removed before the pipeline stops, so late samples or formats
         * do not reach a recorder that is being released.
         */
        private void releaseResources() {
            if (frameSource != null) {
                frameSource.setListener(null);
                frameSource.stop();
            }
            if (audioMerger != null) {
                audioMerger.stop();
            }
            if (muxer != null) {
                muxer.release();
            }
            if (videoOverlays != null) {
                videoOverlays.clear();
            }
            if (audioEffects != null) {
                audioEffects.clear();
            }
        }

        /**
         * Keeps only usable extra audio clips and raises the output audio format to fit them. For
         * example, a mono 44100 Hz base with clips at 48000 Hz stereo and 22050 Hz with 6 channels
         * ends as 48000 Hz, 2 channels. Channels never go above 2. This must run after
         * prepareSources, because it reads audioParams.
         */
        private void mergeAudioClips() {
            if (audioClips.isEmpty()) {
                return;
            }

            int sampleRate = audioParams.sampleRate;
            int channels = audioParams.channels;
            List<AudioClip> invalidClips = new ArrayList<>();
            for (AudioClip audioClip : audioClips) {
                // Dropped here are null clips, clips with volume 0 or below, and clips with an
                // invalid source or timeline range.
                if (audioClip != null
                        && !(audioClip.volume <= 0)
                        && !RangeUtil.isInvalid(audioClip.sourceRange)
                        && !RangeUtil.isInvalid(audioClip.timelineRange)) {
                    // Index 0 of the track formats is the audio track, as in prepareSources. A
                    // clip without one is dropped.
                    MediaFormat audioFormat = MediaTrackUtil.getTrackFormats(audioClip.path)[0];
                    if (audioFormat != null) {
                        int clipSampleRate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
                        int clipChannels = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
                        if (clipSampleRate > sampleRate) {
                            sampleRate = clipSampleRate;
                        }
                        if (clipChannels > channels && clipChannels <= 2) {
                            channels = clipChannels;
                        }
                    } else {
                        invalidClips.add(audioClip);
                    }
                } else {
                    invalidClips.add(audioClip);
                }
            }
            // Bad clips are removed so that AudioInfo receives only clips that can be decoded.
            audioClips.removeAll(invalidClips);

            if (!audioClips.isEmpty()) {
                audioParams.sampleRate = sampleRate;
                audioParams.channels = channels;
                audioMerger = new AudioInfo(audioClips, audioParams.sampleRate, audioParams.channels);
                // If the merger fails to start, it is discarded, and hasAudio keeps the value that
                // prepareSources set.
                if (audioMerger.start()) {
                    hasAudio = true;
                } else {
                    audioMerger = null;
                }
            }
        }

        /**
         * Reads every video clip to choose one set of output parameters and returns any problem
         * instead of throwing it. The longest clip supplies the bitrate, frame rate, profile,
         * audio format and size. That size is then changed by crop, audio effects, a fixed size,
         * the height cap and codec alignment, in that order.
         */
        private Exception prepareSources(List<Clip> sources) {
            hasAudio = false;

            Clip outClip = sources.get(0);
            MediaAnalyzer mi = new MediaAnalyzer();
            // These defaults are used when no clip provides a value: 8 Mbps, 25 fps, mono audio at
            // 16000 Hz.
            int bitrate = 8000000;
            int frameRate = 25;
            int vdProfile = -1;
            int vdLevel = -1;
            int adSampleRate = 16000;
            int adChannels = 1;

            long maxVideoDuration = -1;
            CodecProfile vdpHighest = null;
            int vdWidth = 0;
            int vdHeight = 0;
            long totalDuration = 0;
            for (Clip clip : sources) {
                // Type-16 clips are not opened. Only the length of their range is added to the
                // total.
                if (clip.isAudio()) {
                    totalDuration += (clip.endMs - clip.startMs);
                    continue;
                }

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String source = (String) clip.path;
                try {
                    MediaFormat[] formats = MediaTrackUtil.getTrackFormats(source);
                    // MediaTrackUtil returns the audio format at index 0 and the video format at
                    // index 1. Either one may be null.
                    MediaFormat adFormat = formats[0];
                    MediaFormat vdFormat = formats[1];
                    boolean hasVideo = vdFormat != null;
                    boolean hasAudio = adFormat != null;
                    if (!hasVideo) {
                        return new ExceptionUtil.UnsupportedFileException(
                                "The source doesn't has video track. " + source);
                    }
                    // This local hasAudio hides the field. The field is set only when a clip has
                    // an audio track and a speed above 0.
                    if (hasAudio && clip.speed > 0) {
                        this.hasAudio = true;
                    }

                    retriever.setDataSource(source);

                    String metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // the metadata duration is in ms
                    long duration = Integer.parseInt(metaDuration) * 1000L;
                    clip.startMs = Math.max(clip.startMs, 0);
                    if (clip.endMs > duration || clip.endMs >= 0 && clip.endMs < clip.startMs) {
                        clip.endMs = duration;
                    }
                    if (clip.endMs >= 0) {
                        duration = clip.endMs;
                    }
                    SpeedController sc = new SpeedController(clip.effects);
                    // The speed ranges can stretch or shrink the clip, so the total uses the
                    // output length and not the source length.
                    duration = sc.getOutputDuration(clip.startMs, duration);
                    totalDuration += duration;

                    CodecProfile vdp = CodecSelector.select(vdFormat);
                    int profile = -1;
                    int level = -1;
                    if (vdp != null) {
                        profile = CodecUtil.getProfile(vdp.profile);
                        level = CodecUtil.getLevel(vdp.level);
                    }
                    Logger.debug("dvsr", "profile:" + profile + " level:" + level);

                    int realWidth;
                    int realHeight;
                    // Width and height are swapped for a track tagged 90 or 270. For example, a
                    // 1920x1080 track tagged 90 counts as 1080x1920.
                    if (vdFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                        int rotation = vdFormat.getInteger(MediaFormat.KEY_ROTATION);
                        if (rotation == 90 || rotation == 270) {
                            realWidth = vdFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            realHeight = vdFormat.getInteger(MediaFormat.KEY_WIDTH);
                        } else {
                            realWidth = vdFormat.getInteger(MediaFormat.KEY_WIDTH);
                            realHeight = vdFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        }
                    } else {
                        realWidth = vdFormat.getInteger(MediaFormat.KEY_WIDTH);
                        realHeight = vdFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    }

                    // The clip's own rotation is applied on top of the track's. The 1080x1920 from
                    // the example above, with a clip rotation of 90, returns to 1920x1080.
                    if (clip.rotation == 90 || clip.rotation == 270) {
                        int base = realWidth;
                        realWidth = realHeight;
                        realHeight = base;
                    }

                    // take the output parameters from the longest clip
                    if (duration > maxVideoDuration) {
                        // A failure in the analyzer is ignored. The code then falls back to the
                        // format's frame rate and the bitrate stored in the file's metadata.
                        MediaInfo mo = null;
                        try {
                            mi.start(source);
                            mo = mi.getMediaInfo();
                        } catch (Exception e) {
                        }
                        int fps = MediaFormatUtils.getInteger(vdFormat, MediaFormat.KEY_FRAME_RATE, -1);
                        int clipBitrate = -1;
                        if (mo != null) {
                            // When the format has no frame rate, it is worked out from the sample
                            // count. For example, 750 samples over 30,000,000 us gives 25 fps.
                            if (fps <= 0 && mo.videoDurationUs > 0) {
                                fps = (int) (mo.samples.count * 1000000L / mo.videoDurationUs);
                            }
                            if (mo.videoInfo.bitrate > 0) {
                                clipBitrate = mo.videoInfo.bitrate;
                            }
                        }

                        if (clipBitrate <= 0) {
                            String metaBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            if (metaBitrate != null) {
                                clipBitrate = Integer.parseInt(metaBitrate);
                            }
                        }

                        if (clipBitrate > 0) {
                            bitrate = clipBitrate;
                        }
                        if (fps > 0) {
                            frameRate = fps;
                        }

                        // The output audio format follows the longest clip's audio track. A
                        // missing key gives 0.
                        if (hasAudio) {
                            adSampleRate = MediaFormatUtils.getInteger(adFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
                            adChannels = MediaFormatUtils.getInteger(adFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
                        }

                        maxVideoDuration = duration;
                        vdpHighest = vdp;
                        vdProfile = profile;
                        vdLevel = level;
                        vdWidth = realWidth;
                        vdHeight = realHeight;
                        outClip = clip;
                    }

                } catch (Exception ex) {
                    return new ExceptionUtil.UnsupportedFileException(
                            "The source is a corrupt video file. " + source, ex);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Low source bitrates are raised by 1 Mbps. For example, 2,000,000 becomes 3,000,000,
            // while 3,000,000 stays as it is.
            if (bitrate < 3000000) {
                bitrate += 1000000;
            }

            if (outClip.cropRect != null) {
                vdWidth = (int) (outClip.cropRect.width() * (outClip.mirrored ? vdWidth : 1));
                vdHeight = (int) (outClip.cropRect.height() * (outClip.mirrored ? vdHeight : 1));
            }

            if (audioEffects != null) {
                // With audio effects, portrait or square output is widened to 16:9. For example, a
                // height of 1920 gives a width of 1920 * 16 / 9 = 3413.
                if (vdWidth <= vdHeight) {
                    vdWidth = vdHeight * 16 / 9;
                }
                scaleType = ScaleUtil.ScaleType.FIT_CENTER;
            }

            // A fixed output size replaces everything above, but the height cap below can still
            // shrink it.
            if (fixedWidth > 0 && fixedHeight > 0) {
                vdWidth = fixedWidth;
                vdHeight = fixedHeight;
                scaleType = ScaleUtil.ScaleType.FIT_CENTER;
            }

            // The aspect ratio is kept when the height is capped. For example, 1080x1920 with a
            // cap of 1280 gives a ratio of 0.5625 and a size of 720x1280.
            if (maxHeight > 0 && vdHeight > maxHeight) {
                float ratio = vdWidth * 1.0f / vdHeight;
                vdHeight = maxHeight;
                vdWidth = (int) (ratio * vdHeight);
            }

            // The aligned size returned for AVC replaces both dimensions, so the profile choice
            // below sees the final size.
            Size outSize = MediaTrackUtil.alignVideoSize(MediaFormat.MIMETYPE_VIDEO_AVC, vdWidth, vdHeight);
            vdWidth = outSize.getWidth();
            vdHeight = outSize.getHeight();

            Logger.debug("dvsr", "Finally dest size is " + vdWidth + "x" + vdHeight);
            // The profile and level are chosen again for the final size and frame rate. If no
            // match exists, both become -1.
            if (vdProfile != -1) {
                vdpHighest = CodecSelector.selectProfileLevel(MediaFormat.MIMETYPE_VIDEO_AVC, vdProfile, vdLevel, vdWidth, vdHeight, frameRate);
                if (vdpHighest != null) {
                    vdProfile = CodecUtil.getProfile(vdpHighest.profile);
                    vdLevel = CodecUtil.getLevel(vdpHighest.level);
                } else {
                    vdProfile = -1;
                    vdLevel = -1;
                }
            }
            Logger.debug("dvsr", "Finally dest profile&level is " + vdProfile + "&" + vdLevel);
            // totalDuration is divided by 1000 to give durationMs, which muxerListener uses as the
            // total when it works out progress.
            durationMs = totalDuration / 1000L;
            // Both format objects share the same size, bitrate and frame rate. The video one
            // serves type-1 clips and the image one serves type-16 clips.
            videoParams = new VideoProcessor.VideoProcessFormat(
                    vdWidth, vdHeight, bitrate,
                    frameRate, vdProfile, vdLevel,
                    -1, -1, this.scaleType, vdpHighest);
            encodeParams = new ImageProcessor.VideoProcessFormat<>(
                    vdWidth, vdHeight, bitrate,
                    frameRate, vdProfile, vdLevel,
                    -1, -1, this.scaleType);

            // The range fields start at -1 here, and stitchSource fills them in for each clip.
            audioParams = new AudioSpeedProcessor.Format(
                    adSampleRate, adChannels,
                    -1, -1, 1);

            Logger.debug("dvsr",
                    "prepareSources v:" + videoParams + "\n" + "a:" + audioParams);

            // Log merge_vid_time event
            com.dorvito.screen.recorder.media.log.Logger.log(
                    "media_sdk", "merge_vid_time", durationMs + "ms");

            // The space estimate adds 128,000 bps for audio when any clip contributes audio.
            int bitrates = bitrate;
            if (hasAudio) {
                bitrates += 128000;
            }

            boolean enough = hasEnoughStorage(durationMs, bitrates);
            return enough ? null : new ExceptionUtil.OutOfSpaceException(
                    "Your storage space is not enough");
        }

        /**
         * The needed space is the estimated file size for this duration and bitrate plus 20 MB. It
         * is checked against the directory that will hold the output file.
         */
        private boolean hasEnoughStorage(long duration, int bitrate) {
            long size = MediaTrackUtil.estimateFileSize(duration, bitrate);
            size += 20L * 1024 * 1024; // plus 20 MB
            File f = new File(destPath);
            return DeviceInfo.hasEnoughSpace(f.getParent(), size);
        }

        /**
         * Stops the previous clip's pipeline and starts a new one for this clip, positioned where
         * the output timeline has reached. It reports an error when neither track starts.
         */
        private void stitchSource(Clip source) {
            // With both set to -1, the first sample of the new clip sets the baseline and does not
            // move the timeline forward.
            lastVideoTimeUs = lastAudioTimeUs = -1;
            // Both tracks continue from the later of their two end times plus one frame. For
            // example, video at 2,000,000 us, audio at 1,980,000 us and 25 fps give a start of
            // 2,040,000 us for both.
            audioTimeUs = Math.max(audioTimeUs, videoTimeUs);
            if (audioTimeUs > 0) {
                audioTimeUs += 1000000 / videoParams.frameRate;
            }
            videoTimeUs = audioTimeUs;

            Bitmap watermark = null;
            // The watermark image is taken from the pipeline of the previous clip. The first clip
            // has no previous pipeline, so its watermark is always dropped.
            if (source.watermark != null && source.watermark.isEnabled() && frameSource != null) {
                if (!frameSource.isImageMode()) {
                    watermark = frameSource.getVideoFrame();
                } else {
                    Bitmap thisWatermark = frameSource.getImageFrame();
                    // The image-mode frame is copied before that pipeline is stopped below.
                    watermark = BitmapLoader.copy(thisWatermark, true);
                }
            }
            if (watermark != null) {
                source.watermark.source = watermark;
            } else {
                // This clears the field on the caller's Clip object, so a disabled watermark or
                // one without a frame is removed for good.
                source.watermark = null;
            }

            // The old pipeline is stopped only after its frame has been taken, and its listener is
            // removed so its remaining callbacks are ignored.
            if (frameSource != null) {
                frameSource.setListener(null);
                frameSource.stop();
            }

            ImageProcessor.VideoProcessFormat imageParams = null;
            VideoProcessor.VideoProcessFormat videoParams = null;
            // Only the format for this clip's type is passed to the pipeline. The other one is
            // passed as null.
            if (source.isVideo()) {
                this.videoParams.rangeStart = source.startMs;
                this.videoParams.rangeEnd = source.endMs;
                this.videoParams.rotation = source.rotation;
                this.videoParams.crop = source.cropRect;
                this.videoParams.fillCrop = source.mirrored;
                this.videoParams.speeds = source.effects;
                this.videoParams.filterConfig = source.watermark;

                if (source.scaleType != ScaleUtil.ScaleType.UNKNOWN) {
                    this.videoParams.scaleType = source.scaleType;
                } else {
                    this.videoParams.scaleType = scaleType;
                }
                videoParams = this.videoParams;
            } else if (source.isAudio()) {
                encodeParams.rangeStart = source.startMs;
                encodeParams.rangeEnd = source.endMs;
                encodeParams.rotation = source.rotation;
                encodeParams.crop = source.cropRect;
                encodeParams.flipped = source.mirrored;
                encodeParams.speeds = source.effects;

                encodeParams.source = source.path;

                encodeParams.effectParams = source.watermark;

                if (source.scaleType != ScaleUtil.ScaleType.UNKNOWN) {
                    encodeParams.scaleType = source.scaleType;
                } else {
                    encodeParams.scaleType = scaleType;
                }
                imageParams = encodeParams;
            }
            audioParams.rangeStartUs = source.startMs;
            audioParams.rangeEndUs = source.endMs;
            audioParams.volume = source.speed;
            audioParams.speeds = source.effects;

            boolean vdSource = source.isVideo();
            String videoSource = vdSource ? (String) source.path : null;
            // Audio effects are passed to the pipeline only when the clip has them enabled.
            TimedItemQueue audioEffects = source.audioEffectEnabled ? this.audioEffects : null;
            frameSource = new MediaPipeline(videoSource, videoParams, audioParams, imageParams, source.overlayEnabled ? videoOverlays : null,
                    audioEffects, audioMerger, hasAudio);
            frameSource.setListener(sourceListener);
            frameSource.seekTo(audioTimeUs);
            boolean startOK = frameSource.start();
            if (startOK) {
                // A track that did not start counts as already done, so the wait loop in run()
                // does not wait for it.
                videoDone = !frameSource.isVideoStarted();
                audioDone = !frameSource.isAudioStarted();
            }
            Logger.debug("dvsr", "startOK:" + startOK + " " + videoDone + " " + audioDone);
            // A clip that fails to start, or that starts neither track, ends the whole task
            // through handleError.
            if (!startOK || videoDone && audioDone) {
                handleError(new RuntimeException("An error data: " + source.path));
            }
        }

        /**
         * Moves each sample onto the output timeline by adding the gap since the previous sample
         * from the same track. For example, with the output at T, samples at 500,000 and 540,000
         * us return T and then T + 40,000. A sample older than the last one returns the current
         * time without moving it.
         */
        private synchronized long adjustTimestamp(long sourceTime, boolean isVideo) {
            if (isVideo) {
                if (sourceTime >= lastVideoTimeUs) {
                    if (lastVideoTimeUs >= 0) {
                        videoTimeUs += sourceTime - lastVideoTimeUs;
                    }
                    lastVideoTimeUs = sourceTime;
                }
                return videoTimeUs;
            } else {
                if (sourceTime >= lastAudioTimeUs) {
                    if (lastAudioTimeUs >= 0) {
                        audioTimeUs += sourceTime - lastAudioTimeUs;
                    }
                    lastAudioTimeUs = sourceTime;
                }
                return audioTimeUs;
            }
        }

        /**
         * Listener for each clip's pipeline. It records when tracks end, starts the recorder from
         * the first formats it sees, and passes retimed samples on to the recorder.
         */
        private MediaPipeline.PipelineListener sourceListener = new MediaPipeline.PipelineListener() {
            @Override
            public void onFrameAvailable(MediaPipeline source, boolean audio) {

            }

            @Override
            public void onEndOfStream(MediaPipeline source, boolean audio) {
                boolean isVideo = !audio;
                // This uses the task's monitor, the same one the wait loop in run() checks.
                synchronized (StitchTask.this) {
                    if (isVideo) {
                        videoDone = true;
                    } else {
                        audioDone = true;
                    }
                }
            }

            @Override
            public void onError(MediaPipeline source, Exception e, boolean audio) {
                handleError(e);
            }

            @Override
            public void onFormatsReady(MediaPipeline source, MediaFormat aformat, MediaFormat vformat) {
                // Only the first clip's formats set up the recorder's tracks. Later calls return
                // at once, so later clips are written into those same tracks.
                if (muxer.isStarted()) {
                    return;
                }

                try {
                    if (aformat != null) {
                        muxer.addTrack(aformat);
                    }
                    if (vformat != null) {
                        // The rotation tag is set to 0, so the output track is written with no
                        // rotation.
                        if (vformat.containsKey(MediaFormat.KEY_ROTATION)) {
                            vformat.setInteger(MediaFormat.KEY_ROTATION, 0);
                        }
                        muxer.addTrack(vformat);
                    }
                    muxer.prepare();
                    muxer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleError(e);
                }
            }

            @Override
            public void onSampleReady(MediaPipeline source, FrameBuffer data, boolean audio) {
                boolean isVideo = !audio;
                // Once the task has aborted, buffers are released without being written, so none
                // of them is leaked.
                if (aborted) {
                    data.release();
                    return;
                }
                long presentationTimeUs = data.timeUs;
                // map the clip timestamp onto the output timeline
                presentationTimeUs = adjustTimestamp(presentationTimeUs, isVideo);
                data.timeUs = presentationTimeUs;
                data.info.presentationTimeUs = presentationTimeUs;
                muxer.writeFrame(isVideo, data);
            }
        };

        /**
         * Turns the recorder's written times into progress percentages and turns its end state
         * into exactly one of finished, cancelled or error for the listener.
         */
        private Mp4Recorder.Listener muxerListener = new Mp4Recorder.Listener() {
            private int lastProgress = 0;
            private long lastVideoUs = 0;
            private long lastAudioUs = 0;

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(long timeUs, boolean vdSource) {
                if (vdSource) {
                    lastVideoUs = timeUs;
                } else {
                    lastAudioUs = timeUs;
                }
                // With audio, progress averages the two tracks. For example, video at 6,000,000 us
                // and audio at 4,000,000 us with durationMs 10,000 give 5,000,000 us, which is 50
                // percent.
                timeUs = hasAudio ? (lastVideoUs + lastAudioUs) / 2 : timeUs;

                int progress = (int) ((timeUs / (durationMs * 1000f)) * 100f);
                progress = progress > 100 ? 100 : progress;
                if (progress != lastProgress) {
                    notifyProgress(StitchTask.this, progress);
                    lastProgress = progress;
                }
            }

            @Override
            public void onEndOfStream() {
                // This makes sure the listener sees 100 even when the last update was rounded
                // below it.
                if (lastProgress < 100) {
                    notifyProgress(StitchTask.this, 100);
                    lastProgress = 100;
                }
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onResumed() {
            }

            @Override
            public void onFinished(String target, long durationMs, Exception exception) {
                // Clearing running ends the per-clip wait loop in run().
                running = false;

                // After an abort, the error has already been reported, so the file is only
                // deleted.
                if (aborted) {
                    FileHelper.deleteFile(new File(destPath), false);
                    return;
                }

                if (exception != null) {
                    handleError(exception);
                    return;
                }

                // A cancelled task deletes its partial file and reports cancellation, not
                // completion.
                if (cancelled) {
                    FileHelper.deleteFile(new File(destPath), false);
                    notifyCancelled(StitchTask.this);
                    return;
                }

                notifyFinished(StitchTask.this, destPath, durationMs);
            }

            @Override
            public void onStopped() {
                // A stopped recorder always has its file deleted. Cancellation is reported only
                // when no error has already been sent.
                if (!aborted) {
                    FileHelper.deleteFile(new File(destPath), false);
                    notifyCancelled(StitchTask.this);
                } else {
                    FileHelper.deleteFile(new File(destPath), false);
                }
            }
        };
    }
}
