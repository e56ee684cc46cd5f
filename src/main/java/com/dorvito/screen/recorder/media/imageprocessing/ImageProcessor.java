/*
 * Turns one still image into an encoded video stream of a set length and feeds the encoded samples
 * to the base pipeline. prepare() decodes the image from a Bitmap, a file path or a resource id,
 * tears down any earlier run, then blocks while the handler thread builds the encoder, frame
 * writer and renderer. start() queues a render loop on that same thread, which draws the image
 * once per frame interval, stamps it with an accumulated time and hands it to the encoder. Encoder
 * callbacks arrive on a second thread and pass formats, samples, errors and end of stream to
 * MediaProcessor. Setup, rendering and teardown are all messages to one looper, so they run
 * strictly in order, and stop() waits behind a running render loop.
 */
package com.dorvito.screen.recorder.media.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.media.gl.FrameWriter;
import com.dorvito.screen.recorder.media.encoder.SurfaceEncoder;
import com.dorvito.screen.recorder.media.filter.FilterTimeline;
import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.pipeline.MediaProcessor;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;

import java.util.List;

public class ImageProcessor extends MediaProcessor {
    /**
     * Spaces the render timestamps; setupEncoder falls back to 25 when the config value is zero or
     * negative.
     */
    private int mFrameRate;
    /**
     * Length of the output, in the same units as the loop's per-frame interval; the render loop
     * ends once its counter passes this value.
     */
    private long mDurationNanos;

    private SurfaceEncoder mEncoder;

    private SurfaceRenderer mRenderer;

    private FrameWriter mMuxer;
    private Surface mSurface;
    private ItemTimeline itemTimeline;
    private TimedItemQueue timedItemQueue;
    private FilterTimeline filterTimeline;

    /**
     * Decoded once in prepare() and redrawn unchanged for every frame.
     */
    private Bitmap frameBitmap;
    private VideoProcessFormat config = null;
    private String name;

    private ProcessHandler mHandler;
    /**
     * The caller thread waits on mReady and mStopped under this object's monitor, and the handler
     * thread sets them and calls notifyAll. mStopped starts false, so the first stop() really
     * waits for a teardown pass.
     */
    private boolean mReady = false;
    private boolean mRunning = false;
    private boolean mStopped = false;

    /**
     * mTimeOffset is the time handed to the renderer; mLastTimestamp is the last loop time seen by
     * accumulateTime, where -1 means none yet.
     */
    private long mTimeOffset = 0L;
    private long mLastTimestamp = -1L;

    public ImageProcessor(String name, VideoProcessFormat config, ItemTimeline itemTimeline,TimedItemQueue timedItemQueue) {
        this.name = name;
        this.config = config;
        this.itemTimeline = itemTimeline;
        this.timedItemQueue = timedItemQueue;
        // Without effect parameters this stays null, and null is what reaches the renderer.
        if (config.effectParams != null) {
            filterTimeline = new FilterTimeline(config.effectParams);
        }
        // Setup, rendering and teardown all run on this thread, so messages 0, 1 and 2 never
        // overlap.
        HandlerThread thread = new HandlerThread("ImageProcessor");
        thread.start();
        mHandler = new ProcessHandler(thread.getLooper());
    }
    public Bitmap getFrameBitmap() {
        return frameBitmap;
    }

    private boolean prepare() {
        if (config == null || config.source == null) {
            return false;
        }
        // Any other source type leaves frameBitmap as it was, which on a first call is null and
        // makes prepare fail.
        if (config.source instanceof Bitmap) {
            frameBitmap = (Bitmap) config.source;
        } else if (config.source instanceof String) {
            frameBitmap = BitmapFactory.decodeFile((String) config.source);
        }else if(config.source instanceof Integer){
            frameBitmap = BitmapFactory.decodeResource(MediaInitializer.getAppContext().getResources(),(Integer) config.source);
        }
        if (frameBitmap == null) {
            return false;
        }

        // Releases any earlier encoder before a new one is built, blocking until the handler
        // thread has set mStopped.
        stop();
        config.rangeStart = Math.max(config.rangeStart, 0L);
        // Blocks until the handler thread has run setup. An interrupt ends the wait early, and the
        // result then depends on whether setup has succeeded yet.
        synchronized (this) {
            mReady = false;
        }
        mHandler.sendEmptyMessage(0);
        synchronized (this) {
            while (!mReady) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // mEncoder is assigned even when its prepare fails, so success is read from mStopped,
        // which message 0 clears only when setupEncoder returned true.
        return mEncoder != null && !mStopped;
    }

    private boolean setupEncoder() {
        // Example: rangeStart 1000 and rangeEnd -1 give a negative span, so the duration falls
        // back to 3000000 and rangeEnd becomes 3000000; rangeStart 500000 and rangeEnd 2500000
        // give 2000000, and rangeEnd is clamped to 2000000, not shifted.
        mDurationNanos = config.rangeEnd - config.rangeStart;
        mDurationNanos = mDurationNanos <= 0 ? 3000000L: mDurationNanos;
        config.rangeStart = Math.max(config.rangeStart, 0L);
        config.rangeEnd = config.rangeEnd < 0 ? mDurationNanos : Math.min(mDurationNanos, config.rangeEnd);

        // The default only affects frame spacing here; the encoder is built from config.frameRate
        // as given.
        mFrameRate = config.frameRate > 0 ? config.frameRate : 25;
        mEncoder = new SurfaceEncoder(config.width, config.height,
                config.bitrate, config.frameRate,
                config.profile, config.level);
        HandlerThread thread = new HandlerThread("VideoProcessorEnc");
        thread.start();
        // Encoder callbacks run on their own thread, separate from the render loop's thread.
        mEncoder.setCallback(encoderCallback, new Handler(thread.getLooper()));
        try {
            if (mEncoder.prepare()) {
                // The frame writer targets the encoder's input surface, so renderer output goes
                // straight into the encoder.
                mMuxer = new FrameWriter(mEncoder.getSurface());
                mMuxer.open();

                int rotation = config.rotation;
                // A quarter turn swaps the input size: a 1280x720 config with rotation 90 gives
                // the renderer an input of 720x1280, while its output stays the encoder size.
                boolean swapScreenSize = rotation == 90 || rotation == 270;
                Size size = mEncoder.getSize();
                mRenderer = new SurfaceRenderer(size.getWidth(), size.getHeight(),
                        swapScreenSize ? config.height: config.width,
                        swapScreenSize ? config.width : config.height);
                mRenderer.setAdsProvider(itemTimeline);
                mRenderer.setWatermarkFilter(timedItemQueue);
                mRenderer.setWatermarkProcessor(filterTimeline);
                mRenderer.setScaleType(config.scaleType);
                mRenderer.setRotation(config.rotation);
                mRenderer.setCrop(config.crop, config.flipped);
                // The render loop draws the bitmap onto this renderer input surface, not onto the
                // encoder surface.
                mSurface = mRenderer.getSurface();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The encoder is cancelled but its reference kept; the writer and renderer are closed and set
     * to null.
     */
    private void releaseResources() {
        if (mEncoder != null) {
            mEncoder.cancel();
        }
        if (mMuxer != null) {
            mMuxer.close();
            mMuxer = null;
        }
        if (mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }
    }

    @Override
    public boolean start() {
       // prepare() runs the whole stop-then-setup handshake and blocks the caller until the
       // handler thread answers.
       if(!prepare()){
           return false;
       }
       if(mEncoder!=null){
           mEncoder.start();
           // arg1 0 starts the loop with endPresent false. mRunning is set only after this, and
           // onData drops buffers until it is true.
           mHandler.obtainMessage(1, 0, 0).sendToTarget();
       }
       mRunning = true;
       return true;
    }
    @Override
    public void stop() {
        mRunning = false;
        // Teardown queues behind any running render loop on the same looper, so this wait lasts
        // until the loop finishes.
        mHandler.sendEmptyMessage(2);
        synchronized (this) {
            while (!mStopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }
    @Override
    protected boolean notifyEndOfStream() {
        // Stops first so resources are released before the base class hears that the stream ended.
        stop();
        return super.notifyEndOfStream();
    }

    // Adds the time elapsed since the last call to the running offset and returns it.
    private synchronized long accumulateTime(long inputMuteTime) {
        // Example at 25 fps: the first call with 0 only records 0, since mLastTimestamp is -1; a
        // call with 40000 then adds 40000. An input below the last one changes nothing and returns
        // the current offset.
        if (inputMuteTime >= mLastTimestamp) {
            long interval = inputMuteTime - mLastTimestamp;
            if (mLastTimestamp >= 0) {
                mTimeOffset += interval;
            }
            mLastTimestamp = inputMuteTime;
        }
        return mTimeOffset;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
      // While running the value is ignored; when idle it becomes the base that accumulateTime adds
      // to, without resetting mLastTimestamp.
      if(mRunning){
          return;
      }
      mTimeOffset = timeUs;
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    /**
     * prepare() reads the source as a Bitmap, a file path or a resource id; toString leaves out
     * source, rotation, flipped and effect parameters.
     */
    public static class VideoProcessFormat<T> {
        public T source;
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        public int rotation;
        public long rangeStart;
        public long rangeEnd;
        public ScaleUtil.ScaleType scaleType;
        public RectF crop;
        public FilterConfig effectParams;
        public List<SpeedRange> speeds;
        public boolean flipped = false;

        public VideoProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level, long rangeStart, long rangeEnd, ScaleUtil.ScaleType scaleType) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.scaleType = scaleType;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VideoProcessFormat:")
                    .append(hashCode())
                    .append(" <width:").append(width)
                    .append(" height:").append(height)
                    .append(" bitrate:").append(bitrate)
                    .append(" frameRate:").append(frameRate)
                    .append(" profile:").append(profile)
                    .append(" level:").append(level)
                    .append(" range:").append(rangeStart).append("~").append(rangeEnd)
                    .append(" scaleType:").append(scaleType)
                    .append(" crop:").append(crop)
                    .append(" speeds:").append(speeds)
                    .append(">");
            return sb.toString();
        }
    }

    private class ProcessHandler extends Handler {
        ProcessHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // what 0 builds the pipeline, 1 runs the render loop, 2 releases it; prepare(),
            // start() and stop() send them.
            switch (msg.what) {
                case 0: {
                    // On failure mStopped stays true from the preceding stop, which prepare()
                    // reads as failure.
                    if(setupEncoder()){
                        mStopped = false;
                    }
                    synchronized (ImageProcessor.this){
                        mReady = true;
                        ImageProcessor.this.notifyAll();
                        break;
                    }
                }
                case 1: {
                    // An arg1 of 1 would skip the loop and signal end of stream at once.
                    boolean endPresent = msg.arg1 == 1;
                    long outputMuteTime = 0L;
                    // Microseconds per frame; at 25 fps this is 40000.
                    long interval = 1000000 / mFrameRate;
                    // drawBitmap with a null source rect stretches the whole bitmap to this full
                    // config size, whatever its own aspect ratio.
                    Rect pictureRect = new Rect(0, 0, config.width, config.height);
                    while (!endPresent) {
                        long time = accumulateTime(outputMuteTime);
                        try {
                            if(mRenderer!=null && mMuxer!=null){
                                // Each frame repaints the still image on the renderer input, then
                                // renders it into the encoder stamped with the accumulated time.
                                Canvas canvas = mSurface.lockCanvas(null);

                                canvas.drawColor(Color.BLACK);
                                canvas.drawBitmap(frameBitmap,null,pictureRect, null);

                                mSurface.unlockCanvasAndPost(canvas);


                                mRenderer.updateTexture();
                                mRenderer.renderFrame(time);
                                mMuxer.setTimeUs(time * 1000);
                                mMuxer.writeFrame();
                                mEncoder.signalFrameAvailable();

                                outputMuteTime += interval;
                                // Example: with duration 3000000 and interval 40000 the last frame
                                // is written at 3000000, the counter then reaches 3040000 and the
                                // loop ends, giving 76 frames.
                                if (outputMuteTime > mDurationNanos) {
                                    endPresent = true;
                                }
                            }

                        } catch (Exception e) {
                            notifyError(e);
                            endPresent = true;
                        }
                    }

                    // Reached after both a normal end and an error.
                    mEncoder.signalEndOfStream();
                    break;
                }
                case 2:
                    // A repeated stop finds nothing to release; waiters already see mStopped true
                    // and do not block.
                    if (mStopped) {
                        return;
                    }

                    releaseResources();
                    synchronized (ImageProcessor.this) {
                        mStopped = true;
                        ImageProcessor.this.notifyAll();
                        break;
                    }
            }
        }

    }
    /**
     * Runs on the encoder's own thread and passes its events on to the base pipeline.
     */
    private MediaEncoder.MediaEncoderCallback encoderCallback = new MediaEncoder.MediaEncoderCallback() {
        @Override
        public int onFormatAdded(MediaEncoder encoder, boolean isVideo, MediaFormat format) {
            notifyFormatReady(format);
            return 0;
        }

        @Override
        public void onStop(MediaEncoder encoder, boolean isVideo) {
            // Ending the stream here calls stop(), which blocks this callback thread until the
            // handler thread's teardown.
            notifyEndOfStream();
        }

        @Override
        public void onStarted(MediaEncoder encoder, boolean isVideo) {
        }

        @Override
        public void onFormatChanged(MediaEncoder encoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onError(MediaEncoder encoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onData(MediaEncoder encoder,boolean isVideo, FrameBuffer buffer) {
            // Before start() sets mRunning, and after stop(), encoded buffers are released instead
            // of passed on.
            if (!mRunning) {
                buffer.release();
                return;
            }
            // A false result means the sample was not taken, so the buffer is released here; on
            // true it is left to the receiver.
            if (!notifySampleReady(buffer)) {
                buffer.release();
            }
        }
        @Override
        public void onKeyFrameFound(MediaEncoder encoder, boolean isVideo) {
            Logger.log("imso","encoder finish finding key frame!");
            // Only a running processor stops here, and since stop() clears mRunning, later key
            // frames do not stop it again.
            if(!mRunning){
             return;
            }
            stop();
        }
    };
}
