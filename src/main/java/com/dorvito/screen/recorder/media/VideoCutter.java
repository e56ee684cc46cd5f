/*
 * Cuts one source video into chosen millisecond ranges. It hands them, with audio clips, overlays,
 * filters and optional leading and trailing clips, to a VideoStitcher that writes outputPath.
 * setSourcePath must come first: it probes duration, display size and audio, and resets the
 * selection to the whole file. start() then checks free space, builds the clip list and starts the
 * stitcher. The started flag blocks range changes during a run and is cleared by stop, cancel and
 * the error, failure and cancel callbacks. Listener calls are posted to the looper of the thread
 * that called start, or to the main looper.
 */
package com.dorvito.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.audioprocess.AudioClip;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.util.DeviceInfo;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class VideoCutter {

  private CutListener listener;
  private Handler handler;
  private String sourcePath;
  /**
   * True from a successful start() until stop, cancel or a clearing callback. While it is true,
   * the range setters return selectedDuration without changing anything.
   */
  private boolean started = false;
  private long durationMs;
  private long selectedDuration;
  /**
   * Ranges in milliseconds within [0, durationMs]; an empty list means the whole file.
   */
  private final List<Pair<Long, Long>> segments = new ArrayList<>();
  private float volume = 1f;
  /**
   * Set by probeSource and returned by setSourcePath; false when the file cannot be read or has no
   * video track.
   */
  private boolean valid = true;
  /**
   * Display size: swapped from the stored track size when the track is rotated 90 or 270 degrees.
   */
  private int width, height;
  private boolean hasAudio;
  private String outputPath;

  private final List<AudioClip> videoEffects = new ArrayList<>();
  private final List<TimelineItem> overlays = new ArrayList<>();
  private final List<TimedItem> filters = new ArrayList<>();

  private VideoStitcher composer;

  private final List<SpeedRange> stickers = new ArrayList<>();
  private int frameRate = -1;
  private int targetWidth = -1;
  private int targetHeight = -1;
  private int rotation = 0;
  private boolean cropEnabled;
  private RectF cropRect;

  /**
   * If the external storage lookup throws, outputPath stays null until setOutputPath supplies one.
   */
  public VideoCutter() {
    try {
      outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cut.tmp";
    } catch (Exception e) {
    }
  }

  private void probeSource(String sourcePath) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    valid = true;
    hasAudio = false;
    try {
      retriever.setDataSource(sourcePath);
      // The duration metadata is in milliseconds; a missing value makes parseInt throw, which
      // marks the source invalid.
      durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      MediaFormat[] trackFormats = MediaTrackUtil.getTrackFormats(sourcePath);
      // Index 1 of the returned array is taken as the video track and index 0 as the audio track.
      MediaFormat videoTrackFormat = trackFormats[1];
      if (videoTrackFormat == null) {
        logEvent("unsupport_video", "NoVideoTrack");
        valid = false;
      } else {
        int rotation = MediaFormatUtils.getInteger(videoTrackFormat, MediaFormat.KEY_ROTATION, 0);
        // A 1920x1080 track stored with rotation 90 is reported as width 1080 and height 1920.
        if (rotation == 90 || rotation == 270) {
          width = videoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);
          height = videoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
        } else {
          width = videoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
          height = videoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
      }
      hasAudio = trackFormats[0] != null;
    } catch (Exception ignored) {
      // Any failure, including a short track array, marks the source invalid instead of
      // propagating.
      valid = false;
    } finally {
      try {
        // Released in its own try so a release failure cannot replace the probe result or escape.
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }

  private static void logEvent(String value, String type) {
    com.dorvito.screen.recorder.media.log.Logger.log("media_sdk", value, type);
  }

  public synchronized void setListener(CutListener cutListener) {
    this.listener = cutListener;
  }

  public synchronized boolean setSourcePath(String sourcePath) {
    // An empty or missing path returns false and leaves every earlier setting, including the old
    // source, in place.
    if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
      Logger.error("dcr", "[setSourcePath] source path<" + sourcePath + "> error");
      return false;
    }
    this.sourcePath = sourcePath;
    probeSource(sourcePath);
    // Selection goes back to the whole file; appendTimeRange resets this to zero before adding its
    // first range.
    selectedDuration = durationMs;
    // Drops any existing segments. While segments is empty, start() cuts the whole file.
    segments.clear();
    return valid;
  }

  public synchronized int getDuration() {
    if (sourcePath == null) {
      throw new IllegalStateException("You must call setSourcePath first!");
    }
    return (int) durationMs;
  }

  public synchronized Size getVideoSize() {
    if (sourcePath == null) {
      throw new IllegalStateException("You must call setSourcePath first!");
    }
    return new Size(width, height);
  }

  public synchronized void setOutputPath(String outputPath) {
    if (!TextUtils.isEmpty(outputPath)) this.outputPath = outputPath;
  }

  /**
   * Delegates to setTimeRange, so the new range replaces any existing ones.
   */
  public synchronized long addTimeRange(long start, long end) {
    if (started) {
      return selectedDuration;
    }
    return setTimeRange(new Pair<>(start, end));
  }

  public synchronized long setTimeRange(Pair<Long, Long> timeRangeMs) {
    if (started) {
      return selectedDuration;
    }
    segments.clear();
    selectedDuration = 0;
    return appendTimeRange(timeRangeMs);
  }

  /**
   * Adds one range and returns the new total. A negative end means the end of the file, a negative
   * start is raised to 0, and an end past the file is cut to durationMs. With durationMs 10000,
   * (-500, 3000) is stored as (0, 3000) and adds 3000, while (2000, -1) becomes (2000, 10000) and
   * adds 8000.
   */
  public synchronized long appendTimeRange(Pair<Long, Long> timeRangeMs) {
    if (started) {
      return selectedDuration;
    }
    // A null range, a start past the file or an end not after the start adds nothing. The
    // exception is an empty selection, which falls back to the whole file.
    if (timeRangeMs == null || timeRangeMs.first > durationMs
        || (timeRangeMs.second >= 0 && timeRangeMs.first >= timeRangeMs.second)) {
      if (segments.isEmpty()) {
        segments.add(new Pair<>(0L, durationMs));
        selectedDuration = durationMs;
      }
      return selectedDuration;
    }
    long from = Math.max(timeRangeMs.first, 0);
    long to;
    if (timeRangeMs.second < 0) {
      to = durationMs;
    } else {
      to = Math.min(timeRangeMs.second, durationMs);
    }
    // Needed because setSourcePath leaves selectedDuration at the full length while segments is
    // empty; without this the first range would be added on top of it.
    if (segments.isEmpty()) {
      selectedDuration = 0;
    }
    selectedDuration += (to - from);
    // The caller's Pair is kept when no clamping happened; otherwise a clamped copy is stored.
    if (from != timeRangeMs.first || to != timeRangeMs.second) {
      timeRangeMs = new Pair<>(from, to);
    }
    segments.add(timeRangeMs);
    return selectedDuration;
  }

  public synchronized long setTimeRanges(List<? extends Pair<Long, Long>> timeRangesMs) {
    if (started) {
      return selectedDuration;
    }
    segments.clear();
    // A null or empty list selects the whole file. An invalid range met while segments is still
    // empty puts the whole file in as the first segment, and later valid ranges follow it.
    if (timeRangesMs == null || timeRangesMs.isEmpty()) {
      segments.add(new Pair<>(0L, durationMs));
      selectedDuration = durationMs;
    } else {
      selectedDuration = 0L;
      for (Pair<Long, Long> range : timeRangesMs) {
        appendTimeRange(range);
      }
    }
    return selectedDuration;
  }

  /**
   * Applied to every segment clip at start; 0 is accepted and there is no upper bound.
   */
  public synchronized void setVolume(float volume) {
    if (volume < 0) {
      throw new IllegalArgumentException("Make sure volume >= 0");
    }
    this.volume = volume;
  }

  public synchronized void setVideoEffects(List<AudioClip> videoEffects) {
    this.videoEffects.clear();
    if (videoEffects != null && !videoEffects.isEmpty()) {
      this.videoEffects.addAll(videoEffects);
    }
  }

  public synchronized void setOverlays(List<TimelineItem> overlays) {
    this.overlays.clear();
    if (overlays != null) {
      this.overlays.addAll(overlays);
    }
  }

  /**
   * The list must not be null, as it goes straight to addAll; its entries are added to those
   * already set.
   */
  public synchronized void addOverlays(List<TimelineItem> overlays) {
    this.overlays.addAll(overlays);
  }

  public synchronized void setFilters(List<TimedItem> filters) {
    this.filters.clear();
    if (filters != null) {
      this.filters.addAll(filters);
    }
  }

  public synchronized void setStickers(List<SpeedRange> stickers) {
    this.stickers.clear();
    if (stickers != null) {
      this.stickers.addAll(stickers);
    }
  }

  public void setFrameRate(int frameRate) {
    this.frameRate = frameRate;
  }

  public int getFrameRate() {
    return frameRate;
  }

  public void setTargetSize(int width, int height) {
    this.targetWidth = width;
    this.targetHeight = height;
  }

  public void setRotation(int rotation) {
    // Only 0, 90, 180 and 270 are accepted; the value goes to every segment clip at start.
    if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
      throw new IllegalArgumentException("Unsupported angle: " + rotation);
    }
    this.rotation = rotation;
  }

  /**
   * The rectangle and flag are given to every segment clip as they are; no bounds are checked
   * here.
   */
  public void setCrop(RectF bounds, boolean cropEnabled) {
    this.cropEnabled = cropEnabled;
    this.cropRect = bounds;
  }

  private VideoStitcher.Clip leadingOverlay;
  private VideoStitcher.Clip trailingOverlay;

  /**
   * Only a Bitmap yields a clip; any other object or null returns null, which clears the slot when
   * stored. Milliseconds become microseconds, so a duration of 2000 gives 0 to 2,000,000. The clip
   * skips audio effects and overlays, stretches to fill, and carries a TransparencyChangeFilter
   * over 0 to 1,000,000 that start() may move onto the first segment.
   */
  private VideoStitcher.Clip createOverlayClip(Object path, long start, long end) {
    if (path == null) return null;
    VideoStitcher.Clip clip = null;
    if (path instanceof Bitmap) {
      clip = new VideoStitcher.Clip(
          sourcePath,
          start * 1000, end * 1000, 1f,
          0, null, true, null);
      clip.type = 16;
    }
    if (clip == null) return null;
    clip.path = path;
    clip.audioEffectEnabled = false;
    clip.overlayEnabled = false;
    clip.scaleType = ScaleUtil.ScaleType.FIT_XY;
    FilterConfig spw = new FilterConfig();
    spw.timeRange = Pair.create(0L, 1000000L);
    spw.type = "TransparencyChangeFilter";
    clip.watermark = spw;
    return clip;
  }

  public void setLeadingOverlay(Object path, long duration) {
    leadingOverlay = createOverlayClip(path, 0, duration);
  }

  public void setTrailingOverlay(Object path, long duration) {
    trailingOverlay = createOverlayClip(path, 0, duration);
  }

  private VideoStitcher.Clip leadingImage;
  private VideoStitcher.Clip trailingImage;

  /**
   * Same as createOverlayClip, except the image is fitted inside the frame and carries no
   * watermark.
   */
  private VideoStitcher.Clip createImageClip(Object path, long start, long end) {
    if (path == null) return null;
    VideoStitcher.Clip clip = null;
    if (path instanceof Bitmap) {
      clip = new VideoStitcher.Clip(
          sourcePath,
          start * 1000, end * 1000, 1f,
          0, null, true, null);
      clip.type = 16;
    }
    if (clip == null) return null;
    clip.path = path;
    clip.audioEffectEnabled = false;
    clip.overlayEnabled = false;
    clip.scaleType = ScaleUtil.ScaleType.FIT_CENTER;
    clip.watermark = null;
    return clip;
  }

  public void setLeadingImage(Object path, long duration) {
    leadingImage = createImageClip(path, 0, duration);
  }

  public void setTrailingImage(Object path, long duration) {
    trailingImage = createImageClip(path, 0, duration);
  }

  /**
   * Maps stitcher events to listener calls: onStart ends in onSuccess, onFinished in onFailure
   * with the output path and duration, and onCancelled in onFinished. Progress and errors pass
   * straight through.
   */
  private VideoStitcher.StitchListener composerListener = new VideoStitcher.StitchListener() {
    @Override
    public void onStart() {
      notifySuccess();
    }

    @Override
    public void onFinished(String path, long durationUs) {
      notifyFailure(path, durationUs);
    }

    @Override
    public void onProgress(int progress) {
      notifyProgress(progress);
    }

    @Override
    public void onError(Exception e) {
      notifyError(e);
    }

    @Override
    public void onCancelled() {
      notifyFinished();
    }
  };

  /**
   * Returns 0 when started, 1 for a bad source path, 2 if already started,
   * 3 for too little free space, 4 if the output would be too large,
   * 5 if the free space check failed.
   */
  public synchronized int start() {
    if (started) {
      Logger.error("dcr", "[start] source path<" + sourcePath + "> error: cut has started");
      return 2;
    }
    if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
      Logger.error("dcr", "[start] source path<" + sourcePath + "> error");
      started = false;
      return 1;
    }
    // The +1 avoids dividing by zero for a zero-length source. Selecting 30000 ms of a 60000 ms,
    // 100 MB file gives a ratio just under 0.5, so about 50 MB plus a fixed 20 MB margin is
    // requested.
    double speedRatio = (double) selectedDuration / (durationMs + 1);
    final long fileSize = (long) ((1.0 * speedRatio * new File(sourcePath).length())) + 20 * 1024 * 1024;
    Logger.info("dcr", "start cut and request size (KB):" + fileSize / 1024);
    // Requests over 0xFFFFFFFF bytes, just under 4 GiB, return 4 before any space check.
    if (fileSize > 0xFFFFFFFFL) {
      return 4;
    }
    try {
      if (!DeviceInfo.checkFreeSpace(outputPath, fileSize)) {
        return 3;
      }
    } catch (Exception e) {
      return 5;
    }
    // started is set only after every check passes, so each early return leaves the cutter ready
    // to try again.
    started = true;
    // Must run before the stitcher starts, since the notify methods post to this handler.
    createCallbackHandler();
    FileHelper.deleteFile(new File(outputPath), false);
    final String destPath = outputPath;
    // The old stitcher's listener is removed before cancelling so its late callbacks cannot reach
    // this cutter's listener.
    if (composer != null) {
      composer.setListener(null);
      composer.cancel();
    }
    composer = new VideoStitcher();
    composer.setClips(videoEffects);
    composer.setVideoOverlays(overlays);
    composer.setAudioEffects(filters);
    composer.setMaxHeight(frameRate);
    composer.setOutputSize(targetWidth, targetHeight);
    composer.setListener(composerListener);
    // When no range was set, the whole file is cut without changing segments.
    List<Pair<Long, Long>> ranges = segments;
    if (ranges.isEmpty()) {
      ranges = new ArrayList<>();
      ranges.add(new Pair<>(0L, durationMs));
    }
    List<VideoStitcher.Clip> clips = new ArrayList<>(ranges.size());
    for (Pair<Long, Long> segment : ranges) {
      // Segment bounds go from milliseconds to microseconds; volume, rotation, crop and stickers
      // are shared by every segment.
      VideoStitcher.Clip clip = new VideoStitcher.Clip(
          sourcePath,
          segment.first * 1000, segment.second * 1000,
          volume, rotation, cropRect, cropEnabled, stickers);
      clips.add(clip);
    }
    // clips.get(0) cannot fail, because ranges is never empty. Final order:
    // leading image, leading overlay, segments, trailing overlay, trailing image.
    if (leadingOverlay != null) {
      // The leading overlay's watermark filter goes to the first segment unless that segment
      // already has one, and is then removed from the overlay clip itself.
      VideoStitcher.Clip firstClip = clips.get(0);
      if (firstClip.watermark == null) {
        firstClip.watermark = leadingOverlay.watermark;
      }
      leadingOverlay.watermark = null;
      clips.add(0, leadingOverlay);
    }
    if (trailingOverlay != null) {
      clips.add(trailingOverlay);
    }
    if (leadingImage != null) {
      clips.add(0, leadingImage);
    }
    if (trailingImage != null) {
      clips.add(trailingImage);
    }
    composer.start(destPath, clips);
    return 0;
  }

  /**
   * Does nothing unless started; otherwise it clears the flag, calls the stitcher's stop and drops
   * it. cancel below does the same with the stitcher's cancel.
   */
  public synchronized void stop() {
    if (!started) return;
    started = false;
    if (composer != null) {
      composer.stop();
      composer = null;
    }
  }

  public synchronized void cancel() {
    if (!started) return;
    started = false;
    if (composer != null) {
      composer.cancel();
      composer = null;
    }
  }

  public interface CutListener {
    void onSuccess();

    void onProgress(int progress);

    void onError(Exception e);

    void onFailure(String path, long duration);

    void onFinished();
  }

  /**
   * The listener is read under the lock, and the call is posted to the handler from start so it
   * runs on that looper. This method and notifyProgress leave started unchanged.
   */
  private synchronized void notifySuccess() {
    final CutListener callback = listener;
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onSuccess();
        }
      });
    }
  }

  private synchronized void notifyProgress(final int percent) {
    final CutListener callback = listener;
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onProgress(percent);
        }
      });
    }
  }

  /**
   * Clears started so start() can run again.
   */
  private synchronized void notifyFailure(final String errorPath, final long errorDuration) {
    started = false;
    final CutListener callback = listener;
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onFailure(errorPath, errorDuration);
        }
      });
    }
  }

  private synchronized void notifyFinished() {
    started = false;
    final CutListener callback = listener;
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onFinished();
        }
      });
    }
  }

  private synchronized void notifyError(final Exception e) {
    started = false;
    final CutListener callback = listener;
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onError(e);
        }
      });
    }
  }

  /**
   * Looper.myLooper is null on a thread without a looper, such as a plain worker thread, so
   * callbacks then go to the main thread.
   */
  private void createCallbackHandler() {
    final Looper looper = Looper.myLooper();
    if (looper != null) {
      handler = new Handler(looper);
    } else {
      handler = new Handler(Looper.getMainLooper());
    }
  }
}
