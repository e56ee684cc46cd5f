/*
 * Records the screen through a ScreenRecorder that draws the projection, with rotation, grayscale
 * and overlays, into this encoder's input surface. The recorder listener opens a FrameWriter on
 * that surface when recording starts, writes each delivered frame with a normalized timestamp,
 * drains the encoder and closes the writer on stop or error. The listener also clears
 * encoderRunning under the shared lock, so release can wait for the recorder to finish before
 * tearing down the codec. onWriteBuffer counts encoded frames, key frames and elapsed time for a
 * summary line logged at release. Each kind of timestamp jump over three seconds is reported once.
 */
package com.dorvito.screen.recorder.media.capture.encoder.screen;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.dorvito.screen.recorder.media.encoder.SurfaceEncoder;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.gl.FrameWriter;
import com.dorvito.screen.recorder.media.util.DeviceInfo;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenGLEncoder extends SurfaceEncoder {
    private FrameListener frameListener;
    private long keyFrameCount = 0;
    private long elapsedMs = 0;
    private long firstPtsUs = -1;
    private long frameCount = 0;
    private long lastPtsUs = -1;
    /**
     * Written under the lock and waited on by release until the listener clears it.
     */
    private volatile boolean encoderRunning = false;
    private final EncoderTimingState timingState = new EncoderTimingState();

    private ScreenRecorder.RecorderListener recorderListener = new ScreenRecorder.RecorderListener() {
        private FrameWriter frameWriter;

        @Override
        public void onStarted(ScreenRecorder recorder) {
            synchronized (lock) {
                encoderRunning = true;
            }
            frameWriter = new FrameWriter(surface);
            frameWriter.open();
        }

        @Override
        public void onStopped(ScreenRecorder recorder) {
            synchronized (lock) {
                encoderRunning = false;
                lock.notifyAll();
            }
            if (frameWriter != null) {
                frameWriter.close();
                frameWriter = null;
            }
        }

        @Override
        public void onError(ScreenRecorder recorder, Exception e) {
            reportError(e);
            synchronized (lock) {
                encoderRunning = false;
                lock.notifyAll();
            }
            if (frameWriter != null) {
                frameWriter.close();
                frameWriter = null;
            }
        }

        @Override
        public void onFrame(ScreenRecorder recorder, long presentationTimeNs) {
            // Frames are dropped while stopped or paused, after end of stream, and before
            // onStarted has opened the writer.
            if (stopped || frameWriter == null || endOfStream || paused) {
                return;
            }

            if (frameWriter != null) {
                long us = normalizePts(presentationTimeNs);
                frameWriter.setTimeUs(us * 1000);
                frameWriter.writeFrame();
                drainFrame();
            }
        }
    };
    /**
     * The three reported flags make each kind of timestamp error log at most once per encoder.
     */
    private final ScreenRecorder recorder;
    private long firstCaptureMs = -1;
    private long lastCaptureMs = -1;
    private boolean firstFrameErrorReported = false;
    private boolean captureErrorReported = false;
    private boolean bufferErrorReported = false;

    public ScreenGLEncoder(MediaProjection projection, int width, int height, int densityDpi, int frameRate, int bitRate) {
        this(projection, width, height, densityDpi, frameRate, bitRate, -1, -1);
    }

    public ScreenGLEncoder(MediaProjection projection, int width, int height, int densityDpi, int frameRate, int bitRate, int encoderWidth, int encoderHeight) {
        super(width, height, frameRate, bitRate, encoderWidth, encoderHeight);
        // The recorder works at the capture size, while the codec size passed to the base class
        // may differ.
        recorder = new ScreenRecorder(projection, width, height, densityDpi, bitRate);
        recorder.setListener(recorderListener);
    }

    public void setBitmapPool(ItemTimeline decorationSource) {
        recorder.setBitmapPool(decorationSource);
    }

    public void setOverlaySource(TimedItemQueue overlaySource) {
        recorder.setOverlaySource(overlaySource);
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setGrayscale(boolean gray) {
        recorder.setGrayscale(gray);
    }

    public void setRotation(int rotation) {
        recorder.setRotation(rotation);
    }

    public void setVideoBitrate(int bitRate) {
        // A non-positive value falls back to the bitrate given at construction.
        setParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate <= 0 ? this.bitRate : bitRate);
    }

    @Override
    protected void release() {
        // The recorder is stopped first; the wait then lasts until onStopped or onError clears
        // encoderRunning, or an interrupt ends it, and only after that is the codec released.
        recorder.stop();
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
            try {
                while (encoderRunning) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
            
        }
        super.release();
        // The label holds the frame rate, the measured fps (for example 300 frames over 10000 ms
        // gives 30.0, or -1 when no time elapsed), the frame count, device model and brand,
        // elapsed ms and the key-frame count.
        String label = new StringBuffer().append(frameRate).append("_").append(elapsedMs != 0 ? frameCount / (elapsedMs / 1000.f) : -1)
                .append("_").append(frameCount).append("_").append(DeviceInfo.getModel()).append("_").append(DeviceInfo.getBrand())
                .append("_").append(elapsedMs).append("_").append(keyFrameCount).toString();
        Logger.log("MediaScreenGLEncoder", "label:" + label);
        com.dorvito.screen.recorder.media.log.Logger.log("media_sdk", "record_v_framerate_test", label);
    }

    @Override
    protected void startCapture() {
        recorder.start();

    }

    @Override
    protected void stopCapture() {
        Logger.log("MediaScreenGLEncoder", "stopRecording:");
        recorder.stop();
    }

    @Override
    protected void pauseCapture() {
        recorder.pauseRendering();
    }

    @Override
    protected void resumeCapture() {
        // Clearing the last capture time makes the first frame after resuming advance by one frame
        // interval instead of by the length of the pause.
        lastCaptureMs = -1;
        recorder.resumeRendering();
    }

    @Override
    protected void flushFrames() {
        recorder.flushFrames();
    }

    @Override
    protected void drainEncoder() {
        recorder.drainEncoder();
    }

    @Override
    protected void onWriteBuffer(int index, ByteBuffer o, MediaCodec.BufferInfo bufferInfo) {
        // Codec-config buffers carry no picture, so they are left out of every count and timestamp
        // check.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ++frameCount;
            if (firstPtsUs < 0) {
                firstPtsUs = bufferInfo.presentationTimeUs;
            }
            elapsedMs = (bufferInfo.presentationTimeUs - firstPtsUs) / 1000L;
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                ++keyFrameCount;
            }
            // A jump of more than 3000000 µs between consecutive output buffers in either
            // direction is reported once.
            if (lastPtsUs != -1 && Math.abs(bufferInfo.presentationTimeUs - lastPtsUs) > 3000000L) {
                reportBufferPtsError(lastPtsUs, bufferInfo.presentationTimeUs);
            }
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
        super.onWriteBuffer(index, o, bufferInfo);
    }

    @Override
    public void setOrientation(int orientation) {
        recorder.setOrientation(orientation);
    }

    @Override
    protected void applyFormat(MediaFormat format) {
        super.applyFormat(format);
    }

    // builds a monotonic pts from the capture time deltas
    private long normalizePts(long captureNs) {
        long result;
        synchronized (lock) {
            long captureUs = captureNs / 1000L;
            if (captureUs < 0) {
                reportFirstFramePtsError(captureUs, firstCaptureMs == -1);
            }
            if (firstCaptureMs == -1) {
                firstCaptureMs = captureUs;
                result = captureUs;
            } else {
                result = firstCaptureMs + (lastCaptureMs == -1 ? (1000000L / frameRate) : (captureUs - lastCaptureMs));
            }
            // This compares against the previous result, so a single step larger than three
            // seconds is reported.
            if (Math.abs(result - firstCaptureMs) > 3000000L) {
                reportCapturePtsError(lastCaptureMs, captureUs, firstCaptureMs, result);
            }
            lastCaptureMs = captureUs;
        }
        // Clamping keeps timestamps from decreasing when capture times go backwards.
        if (result < firstCaptureMs) {
            result = firstCaptureMs;
        }

        firstCaptureMs = result;
        return result;
    }

    /**
     * Each reporter is one-shot: its flag is set before the error is logged.
     */
    private void reportFirstFramePtsError(long pts, boolean first) {
        if (firstFrameErrorReported) {
            return;
        }
        firstFrameErrorReported = true;
        String prefix = "video pts ";
        Throwable t = new ExceptionUtil.PTSErrorException(prefix + pts + " error, first frame:" + first);
        com.dorvito.screen.recorder.media.log.Logger.logError(t);
    }

    private void reportCapturePtsError(long lastCaptureMs, long currentPts, long firstCaptureMs, long result) {
        if (captureErrorReported) {
            return;
        }
        captureErrorReported = true;
        String prefix = "video capture pts error: ";
        Throwable t = new ExceptionUtil.PTSErrorException(prefix + lastCaptureMs + "/" + currentPts + " " + firstCaptureMs + "/" + result + " " + (currentPts - lastCaptureMs) / 1000);
        com.dorvito.screen.recorder.media.log.Logger.logError(t);
    }

    private void reportBufferPtsError(long lastPtsUs, long currentPtsUs) {
        if (bufferErrorReported) {
            return;
        }
        bufferErrorReported = true;
        String prefix = "video buffer pts error: ";
        Throwable t = new ExceptionUtil.PTSErrorException(prefix + lastPtsUs + "/" + currentPtsUs + " " + (currentPtsUs - lastPtsUs) / 1000);
        com.dorvito.screen.recorder.media.log.Logger.logError(t);
    }

    @Override
    protected boolean usesOpenGl() {
        return false;
    }

    public interface FrameListener {
    }
}
