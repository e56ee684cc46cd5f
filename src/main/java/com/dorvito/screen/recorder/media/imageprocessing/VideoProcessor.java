/*
 * Turns one video file into a stream of encoded samples for the MediaProcessor base class, using
 * one of three paths per job. It can decode through a VideoDecoder into a SurfaceRenderer and
 * re-encode with a SurfaceEncoder, pass compressed samples from a MediaExtractorWrapper straight
 * through, or re-encode only the head of the range up to the next sync frame and pass the rest
 * through. Setup, per-frame rendering and teardown run as messages on one HandlerThread, and start
 * and stop block the caller until that thread finishes the step. Decoder and encoder callbacks
 * post to that thread, and in the mixed path the encoder's key-frame callback hands over to the
 * extractor. Output timestamps run through accumulateTime, so encoded and passed-through samples
 * share one continuous clock.
 */
package com.dorvito.screen.recorder.media.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.decoder.video.VideoDecoder;
import com.dorvito.screen.recorder.media.encoder.SurfaceEncoder;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.filter.FilterTimeline;
import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.format.avc.CodecProfile;
import com.dorvito.screen.recorder.media.pipeline.MediaExtractorWrapper;
import com.dorvito.screen.recorder.media.pipeline.MediaProcessor;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedController;
import com.dorvito.screen.recorder.media.gl.FrameWriter;
import com.dorvito.screen.recorder.media.util.CodecSelector;
import com.dorvito.screen.recorder.media.util.CodecUtil;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

public class VideoProcessor extends MediaProcessor {

    private String inputPath;
    private VideoProcessFormat config;
    private ProcessHandler handler;
    /**
     * Set by the worker thread after initPipeline returns, whatever its result, and awaited by
     * prepare under the processor's monitor.
     */
    private boolean ready = false;

    /**
     * Spacing in microseconds between extra frames inserted while ad clips play. It stays -1
     * without an ads provider, and any value of zero or less turns the filling in processFrame
     * off.
     */
    private long adsFrameTimeUs = -1;

    private boolean running = false;
    /**
     * Starts false, so the first stop, made from prepare, runs releaseResources. A successful
     * initPipeline clears it again, and the stop message skips its work while it is set.
     */
    private boolean stopped = false;
    private VideoDecoder muxerRecorder;
    /**
     * The pass-through source. When it is non-null after initPipeline, the extractor path is used,
     * either alone or after the encoded head.
     */
    private MediaExtractorWrapper decoder;
    private SurfaceEncoder encoder;
    private FrameWriter mediaWriter;
    private SurfaceRenderer frameEditor;
    private SpeedController timeMapper;
    private FrameFilter frameFilter;
    private ItemTimeline adsProvider;
    private TimedItemQueue watermarkFilter;
    private FilterTimeline watermarkProcessor;

    private String mimeType;
    private CodecProfile sps;
    private int width, height, profile, level;
    private MediaFormat sourceFormat;
    /**
     * Pixels read back from the renderer for the end-of-stream frame, consumed by
     * getPreviewBitmap.
     */
    private ByteBuffer lastFrameBuffer;

    public VideoProcessor(String pathname, VideoProcessFormat config, ItemTimeline adsProvider,
                          TimedItemQueue watermarkFilter) {
        // The worker thread started below serves every later init, frame and stop message. The
        // filter timeline exists only when the config carries a filter config.
        inputPath = pathname;
        this.config = config;
        this.adsProvider = adsProvider;
        this.watermarkFilter = watermarkFilter;

        if (config.filterConfig != null) {
            watermarkProcessor = new FilterTimeline(config.filterConfig);
        }

        HandlerThread worker = new HandlerThread("VideoProcessor");
        worker.start();
        handler = new ProcessHandler(worker.getLooper());
    }

    /**
     * Runs initPipeline on the worker thread and blocks until it has finished. It succeeds when
     * the re-encoding pair was built or, failing that, when an extractor remains for pass-through.
     * It returns false without touching the worker when the path is empty, names no file, or
     * config is null.
     */
    private boolean prepare() {
        if (TextUtils.isEmpty(inputPath) || !new File(inputPath).exists()) {
            return false;
        }

        if (config == null) {
            return false;
        }

        // Releases whatever an earlier run left and leaves stopped set, so a repeated start begins
        // from empty fields.
        stop(); // force reset;

        config.rangeStart = Math.max(config.rangeStart, 0);
        ready = false;
        handler.sendEmptyMessage(0);
        synchronized (this) {
            try {
                // Loops because wait can wake spuriously. An interrupt ends the wait early, and
                // the result is then read from whatever fields are already set.
                while (!ready) {
                    wait();
                }
            } catch (InterruptedException ex) {
            }
        }

        return (muxerRecorder != null && encoder != null) || decoder != null;
    }

    /**
     * Runs on the worker thread. Opens the source, clamps the range to the file's duration, and
     * asks needsReprocess whether the extractor can serve the range alone. If it can, but the
     * closest sync frame lies more than 0.5 s from the requested start, an encoder is also built
     * to cover the gap up to the next sync frame. If the encoder side cannot be built, it falls
     * back to pure pass-through when an extractor still exists.
     */
    private boolean initPipeline() {
        // Local end of the span the VideoDecoder will re-encode; in the mixed path it is narrowed
        // to the next sync frame.
        long rangeEnd = config.rangeEnd;

        decoder = new MediaExtractorWrapper(inputPath, false);
        sourceFormat = decoder.prepare();
        if (sourceFormat == null) {
            decoder.stop();
            decoder = null;
            return false;
        }

        timeMapper = new SpeedController(config.speeds);
        frameFilter = new FrameFilter(config.frameRate);

        width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
        mimeType = sourceFormat.getString(MediaFormat.KEY_MIME);
        sps = CodecSelector.select(sourceFormat);
        if (sps != null) {
            profile = CodecUtil.getProfile(sps.profile);
            level = CodecUtil.getLevel(sps.level);
        } else {
            profile = -1;
            level = -1;
        }

        Logger.debug("vpsr", "mSrcProfile:" + profile + " mSrcLevel:" + level);
        Logger.debug("vpsr", "mSrcSPS:" + sps);

        long duration = MediaFormatUtils.getLong(sourceFormat, MediaFormat.KEY_DURATION, 0);
        config.rangeStart = Math.max(config.rangeStart, 0);
        // Times are in microseconds, like KEY_DURATION. A negative rangeEnd means up to the end of
        // the source, and a larger one is cut to the duration: duration 10_000_000 with rangeEnd
        // 12_000_000 gives 10_000_000.
        config.rangeEnd = config.rangeEnd >= 0 ? Math.min(duration, config.rangeEnd) : duration;

        boolean needProcess = needsReprocess();
        Logger.debug("vpsr", "This video need" + (needProcess ? " " : " not ") + "process");
        if (!needsReprocess()) {
            decoder.setListener(extractorCallback);
            long temp = config.rangeStart;
            long precise = decoder.seekTo(temp, config.rangeEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // Accepts the snap when the sync frame lies within 500_000 us of the requested start,
            // as with start 3_200_000 and sync 3_000_000. The job is then pure pass-through and no
            // encoder is built.
            if (Math.abs(precise - temp) <= 500000) {
                config.rangeStart = precise;
                return true;
            }

            Logger.debug("vpsr", "need precise seek");
            temp = config.rangeStart;
            // Looks for the first sync frame after the start. If it lies strictly inside the
            // range, the encoder covers the start up to it and the extractor takes over from it.
            // If it lies at or before the start, the whole range is re-encoded; otherwise the
            // encoder covers up to rangeEnd.
            rangeEnd = decoder.seekTo(temp, config.rangeEnd, MediaExtractor.SEEK_TO_NEXT_SYNC);
            precise = config.rangeEnd;
            if (rangeEnd > temp && rangeEnd < config.rangeEnd) {
                precise = rangeEnd;
            } else if (rangeEnd <= temp) {
                needProcess = true;
            }

            rangeEnd = precise;
        }

        // A full re-encode must not also emit extractor samples, so the extractor is dropped and
        // the encoder's stop then ends the job.
        if (needProcess) {
            decoder.setListener(null);
            decoder.stop();
            decoder = null;
        }

        updateAdsFrameTime();

        encoder = new SurfaceEncoder(config.width, config.height, config.bitrate, config
                .frameRate, config.profile, config.level);

        HandlerThread encWorker = new HandlerThread("VideoProcessorEnc");
        encWorker.start();
        // Encoder callbacks run on their own HandlerThread, apart from the frame worker.
        encoder.setCallback(encoderCallback, new Handler(encWorker.getLooper()));
        try {
            if (encoder.prepare()) {
                mediaWriter = new FrameWriter(encoder.getSurface());
                mediaWriter.open();

                muxerRecorder = new VideoDecoder();
                muxerRecorder.setDataSource(inputPath);
                int rotation = MediaFormatUtils.getInteger(sourceFormat, MediaFormat.KEY_ROTATION, 0);
                // For 90 or 270 degree sources the renderer's input size gets width and height
                // swapped.
                boolean needRotate = rotation == 90 || rotation == 270;

                Size actualSize = encoder.getSize();
                // Output size comes from encoder.getSize() rather than from the config; input size
                // comes from the source dimensions.
                frameEditor = new SurfaceRenderer(actualSize.getWidth(), actualSize.getHeight(),
                        needRotate ? height : width, needRotate ? width : height);
                frameEditor.setAdsProvider(adsProvider);
                frameEditor.setWatermarkFilter(watermarkFilter);
                frameEditor.setWatermarkProcessor(watermarkProcessor);
                frameEditor.setScaleType(config.scaleType);
                frameEditor.setRotation(config.rotation);
                frameEditor.setCrop(config.crop, config.fillCrop);

                muxerRecorder.setSurface(frameEditor.getSurface());
                muxerRecorder.setCallback(decoderCallback);

                if (muxerRecorder.prepare()) {
                    // Limits decoding to the span from the start to the local end, which is the
                    // next sync frame in the mixed path.
                    muxerRecorder.setRange(config.rangeStart, rangeEnd);
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached when the encoder or the decoder failed to prepare or threw; the partly built
        // encoder side is undone here.
        if (muxerRecorder != null) {
            muxerRecorder.release();
            muxerRecorder = null;
        }
        if (encoder != null) {
            encoder.cancel();
            encoder = null;
        }
        // With an extractor left, the job becomes pass-through starting at the closest sync frame,
        // however far that lies from the requested start.
        if (decoder != null) {
            config.rangeStart = decoder.seekTo(config.rangeStart, config.rangeEnd,
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Positive clip durations are floored at 30_000 us, so 20_000 becomes 30_000. This limits how
     * many frames processFrame can insert into one gap.
     */
    private void updateAdsFrameTime() {
        if (adsProvider != null) {
            adsFrameTimeUs = adsProvider.getClipDuration();
            if (adsFrameTimeUs > 0) {
                adsFrameTimeUs = Math.max(adsFrameTimeUs, 30000);
            }
            Logger.debug("vpsr", "video ads frame time us = " + adsFrameTimeUs);
        }
    }

    /**
     * Runs only on the worker thread, through the stop message. The encoder is cancelled but its
     * reference is kept, so getPreviewBitmap can still read its size after the run.
     */
    private void releaseResources() {
        if (muxerRecorder != null) {
            muxerRecorder.release();
            muxerRecorder = null;
        }
        if (encoder != null) {
            encoder.cancel();
        }
        if (decoder != null) {
            decoder.stop();
            decoder = null;
        }
        if (mediaWriter != null) {
            mediaWriter.close();
            mediaWriter = null;
        }
        if (frameEditor != null) {
            frameEditor.release();
            frameEditor = null;
        }
    }

    /**
     * Starts the encoder pair when it exists, otherwise the extractor alone; in the mixed path the
     * extractor is started later from the encoder's key-frame callback. running is set only after
     * the components start, and onFrameDecoded drops frames that arrive while it is still false.
     */
    @Override
    public boolean start() {
        if (!prepare()) {
            return false;
        }

        if (encoder != null && muxerRecorder != null) {
            encoder.start();
            muxerRecorder.start();
        } else {
            decoder.start();
        }

        running = true;
        return true;
    }

    /**
     * Blocks until the worker thread has released everything, and frame messages already queued on
     * the worker run before the release. running is cleared first, so callbacks drop new frames
     * and encoded samples at once.
     */
    @Override
    public void stop() {
        running = false;
        handler.sendEmptyMessage(2);

        synchronized (this) {
            try {
                while (!stopped) {
                    wait();
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public VideoProcessFormat getConfig() {
        return config;
    }

    @Override
    protected boolean notifyEndOfStream() {
        // Releases the pipeline before passing the end on to the base class.
        stop();
        return super.notifyEndOfStream();
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    // Whether the source has to be decoded and re-encoded instead of being passed through as is.
    private boolean needsReprocess() {
        // The range as it will sit on the output clock: it starts at the current offset and is as
        // long as the trimmed source range. The ad and watermark checks below use it.
        Pair<Long, Long> timeRange = new Pair<>(
                timeOffset, timeOffset + config.rangeEnd - config.rangeStart);
        boolean needRebuild = timeMapper.needsRebuild(config.rangeStart, config.rangeEnd);
        boolean equalSps = (sps != null) && sps.equals(config.sps);
        Logger.debug("vpsr", "needToProcess:<" + width + ", " + config.width + ">, <" + height + " " +
                "" + config.height + ">, <" + mimeType + ">, <" + profile + " " + config
                .profile + ">, <" + level + " " + config.level + ">, <" + config.rotation +
                ">, <need rebuild fr:" + needRebuild + "><sps equals:" + equalSps + ">");

        // Any one of these forces a re-encode: a size, codec, profile, level or SPS mismatch with
        // the config, a rotation, a non-empty crop, an ad or watermark in the output range, a
        // speed change that needs rebuilding, or an active filter. Only AVC sources can pass
        // through.
        return width != config.width || height != config.height ||
                !TextUtils.equals(mimeType, MediaFormat.MIMETYPE_VIDEO_AVC) ||
                profile == -1 || profile != config.profile || !CodecUtil.levelMatches(level, config.level)
                || config.rotation != 0 ||
                (config.crop != null && config.crop.width() > 0 && config.crop.height() > 0) ||
                (adsProvider != null && adsProvider.containsRange(timeRange)) ||
                (watermarkFilter != null && watermarkFilter.containsTimeRange(timeRange)) ||
                needRebuild || (watermarkProcessor != null && watermarkProcessor.isAvailable()) ||
                !equalSps;
    }

    /**
     * Output clock in microseconds; seekTo sets its base and accumulateTime advances it.
     */
    private long timeOffset;
    private long lastInputTime = -1;
    /**
     * Advances the output clock by the step between successive input times and returns it. An
     * input earlier than the last one is ignored and gets the current offset back, so output never
     * runs backwards, and an equal input adds nothing. Example: after seekTo(5_000_000), inputs
     * 1_200_000 then 1_233_000 return 5_000_000 then 5_033_000, and a later 1_100_000 returns
     * 5_033_000 again.
     */
    private synchronized long accumulateTime(long timeUs) {
        if (timeUs >= lastInputTime) {
            if (lastInputTime >= 0) {
                timeOffset += timeUs - lastInputTime;
            }
            lastInputTime = timeUs;
        }

        return timeOffset;
    }

    /**
     * Output time of the last frame written by processFrame, used to measure gaps for ad filling.
     */
    private long lastOutputTime = -1;

    /**
     * Moves the output clock base only while not running; calls during a run are ignored.
     */
    @Override
    public synchronized void seekTo(long timeUs) {
        if (running) {
            return;
        }
        timeOffset = timeUs;
    }

    /**
     * Runs on the worker thread. Returns false only when rendering or writing threw, after
     * reporting the error; dropped frames count as handled.
     */
    private boolean processFrame(FrameBuffer buffer) {
        // An empty buffer carries no picture and is released without drawing.
        if (buffer.info.size <= 0) {
            buffer.render(false);
            return true;
        }

        boolean endOfStream = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long time = timeMapper.mapTime(buffer.timeUs);
        float speed = timeMapper.getSpeed(buffer.timeUs);
        // Above normal speed, frameFilter thins frames; an end-of-stream frame is never skipped,
        // so the end still reaches the encoder.
        if (speed > 1.0f && frameFilter.shouldSkip(time) && !endOfStream) {
            buffer.render(false);
            return true;
        }

        frameFilter.record(time);
        long timeCount = accumulateTime(time);
        if (lastOutputTime < 0) {
            lastOutputTime = timeCount;
        }
        Logger.debug("vpsr", String.format(Locale.getDefault(), "this = %d, last = %d, interval =" +
                " %f", timeCount, lastOutputTime, (timeCount * 1.0f - lastOutputTime) / 1000));
        // During gaps of at least three ad frame spans, extra frames are drawn so the ad clip
        // keeps moving. Example: spacing 40_000, last 1_000_000 and now 1_200_000 give a count of
        // 5 and frames at 1_040_000 through 1_160_000, with the current frame filling the fifth
        // slot.
        if (adsFrameTimeUs > 0 && timeCount - lastOutputTime >= 3 * adsFrameTimeUs) {
            int addedFrameCount = (int) (1.0f * (timeCount - lastOutputTime) / adsFrameTimeUs);
            Logger.debug("vpsr", "add frame count = " + addedFrameCount);
            for (int i = 1; i < addedFrameCount; i++) {
                if (frameEditor == null || mediaWriter == null) {
                    break;
                }

                long adsTrackTime = lastOutputTime + adsFrameTimeUs * i;
                if (adsProvider != null && adsProvider.seekClip(adsTrackTime)) {
                    Logger.debug("vpsr", "add a frame at = " + adsTrackTime);
                    frameEditor.renderFrame(adsTrackTime);
                    // The microsecond output time is scaled by 1000 before it goes to the writer.
                    mediaWriter.setTimeUs(adsTrackTime * 1000);
                    mediaWriter.writeFrame();
                    encoder.signalFrameAvailable();
                }
            }
        }

        // Releases the decoder buffer onto the renderer's surface, where updateTexture picks it
        // up.
        buffer.render(true);

        try {
            if (frameEditor != null && mediaWriter != null) {
                frameEditor.updateTexture();
                frameEditor.renderFrame(timeCount);
                if (endOfStream) {
                    lastFrameBuffer = frameEditor.readPixels();
                }
                mediaWriter.setTimeUs(timeCount * 1000);
                mediaWriter.writeFrame();
                encoder.signalFrameAvailable();
            }
        } catch (Exception ex) {
            com.dorvito.screen.recorder.media.log.Logger.logError("edit error", ex);
            notifyError(ex);
            return false;
        }

        // Advanced only after a successful write, so after a failed frame the next gap is measured
        // from the last good one.
        lastOutputTime = timeCount;
        return true;
    }

    /**
     * Builds an ARGB_8888 bitmap at the encoder's size from the saved end-of-stream frame.
     * copyPixelsFromBuffer advances the buffer position, so a second call returns null until a new
     * end frame is read.
     */
    public Bitmap getPreviewBitmap() {
        if (encoder != null && lastFrameBuffer != null && lastFrameBuffer.remaining() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(
                    encoder.getSize().getWidth(),
                    encoder.getSize().getHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(lastFrameBuffer);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Message codes: 0 builds the pipeline, 1 carries a frame (arg1 of 1 also ends the encoder),
     * and 2 releases everything.
     */
    private class ProcessHandler extends Handler {

        ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (initPipeline()) {
                        // On failure, stopped stays set from the reset in prepare.
                        stopped = false;
                    }

                    // ready is set even when building failed, so prepare never waits forever.
                    synchronized (VideoProcessor.this) {
                        ready = true;
                        VideoProcessor.this.notifyAll();
                    }

                    break;

                case 1:
                    boolean endOfStream = msg.arg1 == 1;
                    if (!endOfStream) {
                        processFrame((FrameBuffer) msg.obj);
                    } else {
                        // A null frame comes from the decode engine's key-frame callback and ends
                        // the encoder at once. A frame is processed first, and the encoder ends
                        // only if that succeeded.
                        if (msg.obj == null || processFrame((FrameBuffer) msg.obj)) {
                            encoder.signalEndOfStream();
                        }
                    }

                    break;

                case 2:
                    // Repeated stops after the first release do nothing until a new pipeline
                    // clears the flag.
                    if (stopped) {
                        return;
                    }

                    releaseResources();

                    synchronized (VideoProcessor.this) {
                        stopped = true;
                        VideoProcessor.this.notifyAll();
                    }

                    break;
            }
        }
    }

    /**
     * Called by the decode engine. Shared state is read under the processor's monitor, and frames
     * are posted to the worker thread for drawing.
     */
    private DecodeEngine.Callback decoderCallback = new DecodeEngine.Callback() {
        // Only ever set to true, never back, so once set every later frame is posted as an end
        // message.
        boolean keyFrameFound = false;

        @Override
        public void onStarted(DecodeEngine decodeEngine, boolean video) {
            // nothing
        }

        @Override
        public void onFrameDecoded(DecodeEngine decodeEngine, boolean video, FrameBuffer frame) {
            synchronized (VideoProcessor.this) {
                if (!running) {
                    frame.render(false);
                    return;
                }

                // Outside draining, frames before the start are dropped, and in the mixed path the
                // frame exactly at the start is dropped too.
                boolean block = !decodeEngine.isDraining() && (
                        frame.timeUs < config.rangeStart || (decoder != null && frame.timeUs == config.rangeStart));
                if (block) {
                    frame.render(false);
                    return;
                }

                // In the mixed path the first sync frame past the start ends the encoded head, and
                // a source end-of-stream frame does the same. The engine is paused, and this frame
                // is still posted as the final one.
                if ((decoder != null && (frame.info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) ||
                        (frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    keyFrameFound = true;
                    decodeEngine.pause();
                }
            }

            handler.obtainMessage(1, keyFrameFound ? 1 : 0, 0, frame).sendToTarget();
        }

        @Override
        public void onFormatChanged(DecodeEngine decodeEngine, boolean video, MediaFormat
                mediaFormat) {
            // nothing
        }

        @Override
        public void onOutputFormatChanged(DecodeEngine decodeEngine, boolean video, MediaFormat
                mediaFormat) {
            // nothing
        }

        @Override
        public void onKeyFrameFound(DecodeEngine decodeEngine, boolean video) {
            // If the frame callback already ended the head, nothing more is sent. Otherwise the
            // engine pauses and the encoder is told to end without a frame.
            if (keyFrameFound) {
                return;
            }
            Logger.debug("vpsr", "2 found key frame!");
            decodeEngine.pause();
            handler.obtainMessage(1, 1, 0, null).sendToTarget();
        }

        @Override
        public void onEndOfStream(DecodeEngine decodeEngine, boolean video) {
            notifyFrameAvailable();
        }

        @Override
        public void onError(DecodeEngine decodeEngine, boolean video, Exception ex) {
            notifyError(ex);
        }
    };

    private MediaEncoder.MediaEncoderCallback encoderCallback = new MediaEncoder.MediaEncoderCallback() {

        @Override
        public void onStarted(MediaEncoder mediaEncoder, boolean typeVideo) {
            // nothing
        }

        // Samples arriving after stop has cleared running are released, not passed on, and so are
        // samples the base class declines.
        @Override
        public void onData(MediaEncoder mediaEncoder, boolean typeVideo, FrameBuffer encodedSample) {
            if (!running) {
                encodedSample.release();
                return;
            }

            boolean consumed = notifySampleReady(encodedSample);
            if (!consumed) {
                encodedSample.release();
            }
        }

        @Override
        public int onFormatAdded(MediaEncoder mediaEncoder, boolean typeVideo, MediaFormat mediaFormat) {
            notifyFormatReady(mediaFormat);
            return 0;
        }

        @Override
        public void onFormatChanged(MediaEncoder mediaEncoder, boolean typeVideo, MediaFormat mediaFormat) {
        }

        // Acts only while running. A full re-encode stops the job here, while the mixed path
        // resumes the encoder and starts the extractor for the rest of the range.
        @Override
        public void onKeyFrameFound(MediaEncoder mediaEncoder, boolean typeVideo) {
            Logger.debug("vpsr", "encoder finish finding key frame!");

            if (!running) {
                return;
            }

            if (decoder == null) {
                stop();
            } else {
                mediaEncoder.resume();
                decoder.start();
            }
        }

        // Only a full re-encode ends the job from here; with an extractor, the extractor's own
        // end-of-stream callback does that.
        @Override
        public void onStop(MediaEncoder mediaEncoder, boolean typeVideo) {
            if (decoder == null) {
                notifyEndOfStream();
            }
        }

        @Override
        public void onError(MediaEncoder mediaEncoder, boolean typeVideo, Exception ex) {
            notifyError(ex);
        }
    };

    /**
     * Pass-through samples get the same speed mapping and output clock as encoded frames, so the
     * extractor's part continues where the encoded head stopped.
     */
    private MediaExtractorWrapper.ExtractorListener extractorCallback = new MediaExtractorWrapper.ExtractorListener() {
        @Override
        public void onSampleReady(MediaExtractorWrapper extractorWrapper, boolean video, FrameBuffer frame) {
            long timeUs = timeMapper.mapTime(frame.timeUs);
            frame.timeUs = accumulateTime(timeUs);
            frame.info.presentationTimeUs = frame.timeUs;
            boolean consumed = notifySampleReady(frame);
            if (!consumed) {
                frame.release();
            }
        }

        @Override
        public void onStarted(MediaExtractorWrapper extractorWrapper, boolean video) {
            // With no VideoDecoder the encoder never reports a format, so the source format is
            // announced here; in the mixed path the encoder's format is used.
            if(muxerRecorder == null) {
                notifyFrameAvailable();
                notifyFormatReady(sourceFormat);
            }
        }

        @Override
        public void onEndOfStream(MediaExtractorWrapper extractorWrapper, boolean video) {
            notifyEndOfStream();
        }
    };

    /**
     * Target output settings plus the trim range in microseconds. The processor rewrites
     * rangeStart and rangeEnd in place, so getConfig shows the snapped start and clamped end.
     */
    public static class VideoProcessFormat {
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        public long rangeStart;
        /**
         * A negative value means up to the end of the source.
         */
        public long rangeEnd;
        public ScaleUtil.ScaleType scaleType;
        /**
         * Any non-zero value forces a re-encode.
         */
        public int rotation;
        public List<SpeedRange> speeds;
        public boolean fillCrop = false;
        /**
         * Only a crop with positive width and height counts, and it forces a re-encode.
         */
        public RectF crop;
        /**
         * Compared with the source's SPS; a mismatch forces a re-encode.
         */
        public CodecProfile sps;
        public FilterConfig filterConfig;

        public VideoProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level,
                           long rangeStart, long rangeEnd, ScaleUtil.ScaleType scaleType, CodecProfile sps) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.scaleType = scaleType;
            this.sps = sps;
        }

        @Override
        public String toString() {
            return "VideoProcessFormat:" + hashCode() + " <width:" + width + " height:" + height + " bitrate:" + bitrate
                    + " frameRate:" + frameRate + " profile:" + profile + " level:" + level + " range:"
                    + rangeStart + "~" + rangeEnd + " scaleType:" + scaleType + " crop:" + crop + " speeds:" + speeds
                    + " sps:" + sps + ">";
        }
    }

}
