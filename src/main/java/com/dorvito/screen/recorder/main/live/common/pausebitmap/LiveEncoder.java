/*
 * Drives one live stream's encoding. prepare builds a screen video encoder with watermark, rank,
 * goal and thumbnail overlays, plus an audio encoder that reads the microphone or, failing that,
 * generated silence. Each encoder reports its output format through a shared callback, and the
 * stream counts as started only once every attached encoder has done so; until then encoded
 * samples wait on this object's monitor. Samples then pass through writeSample to the listener,
 * which also gets progress, stop, cancel and error events. Calls go setConfig, prepare,
 * startEncoding, then pause, resume or setAudioEnabled, and finally release or cancel.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.prefs.AdPrefs;
import com.dorvito.screen.recorder.main.donation.goal.CounterDecorationFactory;
import com.dorvito.screen.recorder.main.donation.goal.GoalDecoration;
import com.dorvito.screen.recorder.main.donation.goal.GoalDecorationFactory;
import com.dorvito.screen.recorder.main.donation.goal.ProgressDecorationFactory;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.recorder.permission.AudioRecordPermission;
import com.dorvito.screen.recorder.main.recorder.permission.ScreenRecordPermission;
import com.dorvito.screen.recorder.main.recorder.watermark.ImageWatermark;
import com.dorvito.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.dorvito.screen.recorder.media.audioprocess.generator.AudioProcessor;
import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.encoder.audio.AudioEncoder;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.BitmapSource;
import com.dorvito.screen.recorder.media.capture.encoder.screen.ScreenGLEncoder;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LiveEncoder {
    public interface Listener {

        void onStarted();

        void onStoppedAt(long time);

        void onCancelled();

        void onError(Exception error);

        int onTrackAdded(MediaEncoder source, boolean isAudio, MediaFormat format);

        void onData(boolean isAudio, ByteBuffer data, MediaCodec.BufferInfo info);

        void onProgress(long presentationTimeMs, boolean isAudio);
    }

    private Listener listener;
    private MediaEncoder videoSource;
    private MediaEncoder audioSource;
    /**
     * Volatile because the watermark items read it while rendering, to report themselves as
     * placeholders during a pause.
     */
    private volatile boolean paused;
    private boolean cancelled;
    private boolean finished;
    private boolean audioEnabled = true;
    private boolean errored = false;
    /**
     * Defaults to a fresh 480p preset. Call setConfig before prepare, since prepare reads the
     * size, initial bitrate and frame rate once.
     */
    private EncoderConfig config = EncoderConfig.preset480p();
    private AudioProcessor silentAudioSource;
    private boolean useSilentAudio = false;

    /**
     * -1 means no sample has been seen yet; prepare resets all four.
     */
    private long videoStartTimeUs = -1;
    private long audioStartTimeUs = -1;
    private long videoTimeMs = -1;
    private long audioTimeMs = -1;

    private ArrayList<GoalDecoration> overlays;

    /**
     * Feeds generated silence into the audio encoder. The sleep paces it like real capture at
     * 44100 samples a second and 2 bytes each: size * 1000 / 88200 ms, so 2048 bytes sleep 23 ms.
     * Once the encoder is gone, buffers are released instead.
     */
    private AudioProcessor.Callback audioCallback = new AudioProcessor.Callback() {
        @Override
        public void onBuffer(FrameBuffer frameBuffer) {
            if (audioSource != null) {
                audioSource.writeFrame(frameBuffer);
                // 模拟AudioRecord时间
                try {
                    Thread.sleep((frameBuffer.info.size * 1000L) / (44100 * 2));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                frameBuffer.release();
            }
        }
    };

    private MediaEncoder.MediaEncoderCallback encoderCallback = new MediaEncoder.MediaEncoderCallback() {

        @Override
        public void onStarted(MediaEncoder source, boolean isAudio) {
        }

        @Override
        public void onStop(MediaEncoder source, boolean isAudio) {
            Logger.info("LiveEncoder", "onStop " + isAudio);
            if (muxerStarted) {
                stop();
            } else {
                removeSource(isAudio);
            }
        }

        @Override
        public void onCancelled(MediaEncoder source, boolean isAudio) {
        }

        @Override
        public void onError(MediaEncoder source, boolean isAudio, Exception exception) {
            Logger.info("LiveEncoder", "onError " + isAudio);
            reportError(exception);
            if (muxerStarted) {
                stop();
            } else {
                removeSource(isAudio);
            }
        }

        @Override
        public int onFormatAdded(MediaEncoder source, boolean isAudio, MediaFormat format) {
            // The listener's return value is ignored and 0 is always returned. start counts this
            // encoder as ready.
            if (listener != null) {
                listener.onTrackAdded(source, isAudio, format);
            }
            start();
            return 0;
        }

        @Override
        public void onFormatChanged(MediaEncoder source, boolean isAudio, MediaFormat format) {
        }

        @Override
        public void onData(MediaEncoder source, boolean isAudio, FrameBuffer data) {
            // Waits up to 100 ms at a time until all encoders are ready, release sets finished, or
            // the thread is interrupted. release does not notify, so a waiter sees it within about
            // 100 ms. If the stream still has not started, the sample is released unsent.
            if (!muxerStarted) {
                synchronized (LiveEncoder.this) {
                    while (!finished && !muxerStarted) {
                        Logger.info("LiveEncoder", "wait muxer ready isaudio:" + isAudio);
                        try {
                            LiveEncoder.this.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (!muxerStarted) {
                        // stop
                        data.release();
                        return;
                    }
                }
            }
            // The buffer is released as soon as writeSample returns, so the listener has to finish
            // with it inside onData.
            writeSample(isAudio, data.buffer, data.info);
            data.release();
        }
    };

    /**
     * startedCount is the number of encoders that reported a format, minus those that stopped.
     * sourceCount is how many encoders are attached.
     */
    private int startedCount = 0;
    private int sourceCount = 0;
    private boolean muxerStarted = false;

    public LiveEncoder(Listener listener) {
        this.listener = listener;
    }


    public void setConfig(EncoderConfig config) {
        this.config = config;
    }

    /**
     * Returns true when every created encoder reports prepared. Sources are not cleared here, so
     * calling prepare again without release in between makes addSource throw
     * IllegalStateException.
     */
    public boolean prepare(final Context context) {
        muxerStarted = false;
        finished = false;
        cancelled = false;
        errored = false;
        startedCount = 0;
        videoStartTimeUs = audioStartTimeUs = -1;
        videoTimeMs = audioTimeMs = -1;
        // Create video encoder
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Refreshes the screen capture grant and hands the projection straight to the video
        // encoder.
        MediaProjection projection = ScreenRecordPermission.refreshProjection(context).projection;
        ScreenGLEncoder encoder = new ScreenGLEncoder(projection,
                config.resolution.width, config.resolution.height, densityDpi,
                config.bitrates.initial, config.frameRate.frameRate);
        encoder.prepare();
        List<TimelineItem> items = new ArrayList<>(1);
        List<WatermarkItem> watermarkInfos = WatermarkPrefs.getInstance(context).getLeftWatermarks();
        int screenWidth = DeviceRomUtils.getRealScreenWidth(context);
        int screenHeight = DeviceRomUtils.getRealScreenHeight(context);
        // maxHeight and maxWidth are the short and long screen sides, whatever the orientation.
        int maxHeight = Math.min(screenHeight, screenWidth);
        int maxWidth = Math.max(screenWidth, screenHeight);
        if (watermarkInfos.size() > 0) {
            for (WatermarkItem watermarkItem : watermarkInfos) {
                TimelineItem item;
                if (watermarkItem instanceof ImageItemInfo) {
                    // Image watermarks use their file path as the source. Text watermarks, below,
                    // render to a bitmap on demand.
                    item = new TimelineItem<String>() {
                        @Override
                        public boolean isPlaceholder() {
                            return paused;
                        }
                    };
                    item.source = ((ImageItemInfo) watermarkItem).path;
                } else {
                    item = new TimelineItem<BitmapSource>() {
                        @Override
                        public boolean isPlaceholder() {
                            return paused;
                        }
                    };
                    final TextItemInfo textItemInfo = (TextItemInfo) watermarkItem;
                    item.source = new BitmapSource() {
                        @Override
                        public Bitmap render(Size outputSize) {
                            // Each render call makes a new renderer and ARGB bitmap, sized to the
                            // renderer and not to outputSize.
                            WatermarkTextRenderer renderer = new WatermarkTextRenderer(context, textItemInfo);
                            Bitmap bitmap = Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            renderer.draw(canvas);
                            return bitmap;
                        }
                    };
                }
                item.selected = true;
                // Positions use the landscape coordinates, and sizes scale the ratios by the
                // screen aspect. On a 1080x2340 screen, width is widthRatio * 1080 / 2340 (about
                // 0.46 times) and height is heightRatio * 2340 / 1080 (about 2.17 times).
                item.centerX = watermarkItem.landscapeX;
                item.centerY = watermarkItem.landscapeY;
                item.width = watermarkItem.widthRatio * (float) maxHeight / maxWidth;
                item.height = watermarkItem.heightRatio * (float) maxWidth / maxHeight;
                items.add(item);
            }
        }
        if (AdNoop.isAdEnabled()) {
            items.add(createRankOverlay());
        }
        if (hasOverlayPlatform()) {
            // Each enabled option adds a pair of decorations, created with true and false and
            // sized against the encoder resolution, for at most six. They are kept in a field so
            // that release can free them.
            overlays = new ArrayList<>(6);
            Point rotatePoint = new Point(config.resolution.width, config.resolution.height);
            if (LiveOptionsLimited.getOptions(context).isFirstOptionSet()) {
                overlays.add(ProgressDecorationFactory.create(context, rotatePoint, true));
                overlays.add(ProgressDecorationFactory.create(context, rotatePoint, false));
            }

            if (LiveOptionsLimited.getOptions(context).isThirdOptionSet()) {
                overlays.add(CounterDecorationFactory.create(context, rotatePoint, true));
                overlays.add(CounterDecorationFactory.create(context, rotatePoint, false));
            }

            boolean isGoalEnabled = LiveToolsPrefs.getInstance(context).isAnyGoalEnabled();
            if (isGoalEnabled) {
                overlays.add(GoalDecorationFactory.create(context, rotatePoint, true));
                overlays.add(GoalDecorationFactory.create(context, rotatePoint, false));
            }
            items.addAll(overlays);
        }
        // All collected items become the encoder's bitmap timeline. The single thumbnail from
        // createOverlaySources becomes the timed overlay.
        encoder.setBitmapPool(new ItemTimeline(items));

        encoder.setOverlaySource(new TimedItemQueue(createOverlaySources(context)));
        addSource(encoder);

        // Create audio encoder
        AudioEncoder audioEncoder;
        AudioSource source = AudioRecordPermission.getRecorder();
        // With a recorder, the audio encoder wraps it and any sample rate other than 44100 is
        // logged. Without one, it encodes 44100 Hz mono, fed later by startSilentAudio.
        if (source != null) {
            audioEncoder = new AudioEncoder(source);
            useSilentAudio = false;
            int sampleRate = source.getSampleRate();
            if (sampleRate != 44100) {
                Analytics.logKeyValue("record_details", "live_audio_samplerate", sampleRate + "");
            }
        } else {
            audioEncoder = new AudioEncoder(44100, 1, false);
            useSilentAudio = true;
        }
        audioEncoder.prepare();
        addSource(audioEncoder);
        // A missing source counts as ready here.
        final boolean ready = (videoSource == null || videoSource.isPrepared()) && (audioSource == null || audioSource.isPrepared());
        // Reports the platform, with the encoder's actual size next to the configured size.
        LiveReport.reportLiveResolution(getPlatformName(), encoder.getSize().getWidth(), encoder.getSize().getHeight(),
                config.resolution.width, config.resolution.height);
        return ready;
    }

    private boolean hasOverlayPlatform() {
        // True for YouTube alone, or for multicast with YouTube checked among its targets.
        return LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE) || (LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)
                && MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isYoutubeChecked());
    }

    private List<TimedItem> createOverlaySources(Context context) {
        // Marks the media as not ready before decoding. The bitmap is decoded at the configured
        // resolution and wrapped in a single timed item.
        AdPrefs.getInstance(context).setMediaReady(false);
        List<TimedItem> items = new ArrayList<>(1);

        TimedItem adItem = new TimedItem();
        int width;
        int height;
        width = config.resolution.width;
        height = config.resolution.height;

        ThumbnailDecoder thumbnailDecoder = new ThumbnailDecoder();
        Bitmap bitmap = thumbnailDecoder.decodeThumbnail(context, width, height);
        adItem.data = bitmap;
        items.add(adItem);
        return items;
    }

    private String getPlatformName() {
        // The first match in this fixed order wins, so with several platforms selected only one
        // name is reported.
        if (LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)) {
            return "YouTube";
        }
        if (LiveController.isPlatformSelected(LiveController.PlatformType.FACEBOOK)) {
            return "Facebook";
        }
        if (LiveController.isPlatformSelected(LiveController.PlatformType.TWITCH)) {
            return "Twitch";
        }
        if (LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)) {
            return "multicast";
        }
        if (LiveController.isPlatformSelected(LiveController.PlatformType.TAMAGO)) {
            return "Tamago";
        }
        if (LiveController.isPlatformSelected(LiveController.PlatformType.RTMP)) {
            return "Rtmp";
        }
        return "unselected";
    }

    private ImageWatermark createRankOverlay() {
        // Aspect of the configured resolution; 854 / 480, for example, gives about 1.78. Tamago
        // gets the pressed icon and two extra arguments.
        float ratio = 1f * config.resolution.width / config.resolution.height;
        return (LiveController.isPlatformSelected(LiveController.PlatformType.TAMAGO))
                ? new ImageWatermark(ratio, getRankIconRes(), 18f, 200f) : new ImageWatermark(ratio, getRankIconRes());
    }

    private int getRankIconRes() {
        return (LiveController.isPlatformSelected(LiveController.PlatformType.TAMAGO))
                ? R.drawable.durec_livetool_rank_pressed : R.drawable.durec_livetool_rank_normal;
    }

    /**
     * Starts video, then audio, then the silence generator when no recorder was found. The
     * listener hears onStarted at once, before any encoder has reported a format.
     */
    public synchronized void startEncoding() {
        if (videoSource != null) {
            videoSource.start();
        }
        if (audioSource != null) {
            audioSource.start();
            if (useSilentAudio) {
                startSilentAudio();
            }
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * Audio is touched only when enabled, so a track muted by setAudioEnabled stays paused across
     * pause and resume.
     */
    public synchronized void pause() {
        paused = true;
        if (videoSource != null) {
            videoSource.pause();
        }
        if (audioSource != null && audioEnabled) {
            audioSource.pause();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (videoSource != null) {
            videoSource.resume();
        }
        if (audioSource != null && audioEnabled) {
            audioSource.resume();
        }
    }

    /**
     * Setting cancelled before release makes the stop path report onCancelled instead of
     * onStoppedAt.
     */
    public synchronized void cancel() {
        cancelled = true;
        release();
    }

    public synchronized void release() {
        // finished ends any onData wait. Each part is stopped and nulled, so a later prepare can
        // attach new encoders.
        finished = true;
        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
        if (silentAudioSource != null) {
            silentAudioSource.stop();
            silentAudioSource = null;
        }
        if (overlays != null) {
            for (GoalDecoration gd : overlays) {
                gd.release();
            }
            overlays = null;
        }
    }

    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        // While paused, only the flag is stored, and resume then leaves a disabled track paused.
        if (audioSource != null && !paused) {
            if (enabled) {
                audioSource.resume();
            } else {
                audioSource.pause();
            }
        }
    }

    public synchronized void setVideoBitrate(int bitrate) {
        // Ignored unless the video encoder is a ScreenGLEncoder; the same holds for the frame rate
        // below.
        if (videoSource != null && (videoSource instanceof ScreenGLEncoder)) {
            ((ScreenGLEncoder) videoSource).setVideoBitrate(bitrate);
        }
    }

    public synchronized void setVideoFrameRate(int frameRate) {
        if (videoSource != null && (videoSource instanceof ScreenGLEncoder)) {
            ((ScreenGLEncoder) videoSource).setParameter(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
    }

    /**
     * Routes by isAudio and allows one encoder of each kind. sourceCount is then recounted from
     * the two fields, giving 1 or 2.
     */
    private void addSource(MediaEncoder source) {
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        } else if (!source.isAudio()) {
            if (videoSource != null) {
                throw new IllegalStateException("Video source already added.");
            }
            videoSource = source;
            source.setCallback(encoderCallback);

        } else if (source.isAudio()) {
            if (audioSource != null) {
                throw new IllegalStateException("Audio source already added.");
            }
            audioSource = source;
            source.setCallback(encoderCallback);

        } else {
            throw new IllegalArgumentException("unsupported source");
        }
        sourceCount = (videoSource != null ? 1 : 0) + (audioSource != null ? 1 : 0);
    }

    /**
     * Called once per encoder format. With two encoders, the first call makes startedCount 1 and
     * returns false. The second makes it 2, marks the stream started, wakes waiting onData threads
     * and reapplies the audio mute state.
     */
    private synchronized boolean start() {
        Logger.info("LiveEncoder", "start:" + startedCount);

        startedCount++;
        if (sourceCount > 0 && startedCount == sourceCount) {
            muxerStarted = true;
            notifyAll();
            Logger.info("LiveEncoder", "MediaMuxer started:");
            setAudioEnabled(audioEnabled);
        }
        return muxerStarted;
    }

    /**
     * Each stopped encoder takes one off startedCount, and at zero the stream is over. The
     * reported time is the larger progress value, or -1 when no sample was written.
     */
    private synchronized void stop() {

        Logger.info("LiveEncoder", "stop:" + "mStartedCount=" + startedCount);
        startedCount--;
        if (sourceCount > 0 && startedCount <= 0) {
            Logger.info("LiveEncoder", "stop release!!!!!!");
            muxerStarted = false;
            if (listener != null) {
                if (cancelled)
                    listener.onCancelled();
                else
                    listener.onStoppedAt(Math.max(videoTimeMs, audioTimeMs));
            }
        }
    }

    /**
     * Used when an encoder fails or stops before the stream started. Only when both encoders are
     * gone are the counters reset and an error reported.
     */
    private synchronized void removeSource(boolean isAudio) {
        if (!isAudio) {
            videoSource = null;
        } else {
            audioSource = null;
        }

        if (videoSource == null && audioSource == null) {
            Logger.info("LiveEncoder", "softStop release!!!!!!");
            startedCount = 0;
            muxerStarted = false;
            if (listener != null) {
                listener.onError(new RuntimeException("cannot start"));
            }
        }
    }

    private synchronized void writeSample(boolean isAudio, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Nothing is forwarded once an error has been reported, or outside a started stream.
        if (muxerStarted && !errored) {
            if (listener != null) {
                listener.onData(isAudio, byteBuf, bufferInfo);
            }

            if (isAudio) {
                if (videoStartTimeUs == -1) {
                    videoStartTimeUs = bufferInfo.presentationTimeUs;
                }
                // Elapsed ms since the first sample on this branch: a first pts of 1000000 and a
                // pts of 1500000 give 500. onProgress fires only when the value changes.
                long videoTimePassed = (bufferInfo.presentationTimeUs - videoStartTimeUs) / 1000L;
                if (videoTimePassed != videoTimeMs) {
                    videoTimeMs = videoTimePassed;
                    if (listener != null) {
                        listener.onProgress(videoTimeMs, false);
                    }
                }
            } else {
                if (audioStartTimeUs == -1) {
                    audioStartTimeUs = bufferInfo.presentationTimeUs;
                }
                long audioTimePassed = (bufferInfo.presentationTimeUs - audioStartTimeUs) / 1000L;
                if (audioTimePassed != audioTimeMs) {
                    audioTimeMs = audioTimePassed;
                    if (listener != null) {
                        listener.onProgress(audioTimeMs, true);
                    }
                }
            }
        }
    }

    private void reportError(Exception error) {
        // Only the first error reaches the listener, and errored also blocks later writes in
        // writeSample.
        if (!errored) {
            errored = true;
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    private void startSilentAudio() {
        // Replaces any earlier generator. Its start time is the monotonic clock converted to
        // microseconds.
        if (silentAudioSource != null) {
            silentAudioSource.stop();
        }
        silentAudioSource = new AudioProcessor(44100, 1);
        silentAudioSource.setCallback(audioCallback);
        silentAudioSource.setStartTimeUs(System.nanoTime() / 1000);
        silentAudioSource.start();
    }
}
