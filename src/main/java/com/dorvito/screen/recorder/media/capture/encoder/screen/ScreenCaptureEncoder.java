/*
 * Records the screen by mirroring a MediaProjection virtual display straight into the encoder's
 * input Surface, without OpenGL. prepare creates that surface and the display, starts the codec
 * and derives the frame delay. startCapture then runs a HandlerThread whose handler drains encoder
 * output once per delay while capture is running and not stopped or dropping. Pausing stops that
 * timer and tells the codec to drop input frames; resuming restarts both. Encoded buffers get
 * wall-clock timestamps measured from startTimeUs that never decrease.
 */
package com.dorvito.screen.recorder.media.capture.encoder.screen;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.dorvito.screen.recorder.media.encoder.BaseEncoder;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureEncoder extends BaseEncoder {
    private final int densityDpi;
    private int encoderWidth = -1, encoderHeight = -1;

    private MediaProjection projection;
    private HandlerThread captureThread;
    private CaptureHandler captureHandler;
    private long frameDelayMs;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private long lastPresentationUs = 0;

    /**
     * The display is created at width and height, while the codec surface uses targetWidth and
     * targetHeight.
     */
    public ScreenCaptureEncoder(MediaProjection projection, int width, int height, int densityDpi, int frameRate, int bitRate, int targetWidth, int targetHeight) {
        super(width, height, frameRate, bitRate);
        this.encoderWidth = targetWidth;
        this.encoderHeight = targetHeight;
        this.projection = projection;
        this.densityDpi = densityDpi;
    }

    public ScreenCaptureEncoder(MediaProjection projection, int width, int height, int densityDpi, int frameRate, int bitRate) {
        this(projection, width, height, densityDpi, frameRate, bitRate, -1, -1);
    }

    @Override
    protected void release() {
        // The base encoder is released first, then the display that feeds the surface, then the
        // surface itself.
        super.release();
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
    }

    @Override
    public boolean prepare() {
        log("prepare: ");
        try {
            surface = prepareSurface("video/avc", encoderWidth, encoderHeight);
            if(surface == null) {
                Logger.log("MediaScreenEncoder", "prepare error");
                return false;
            }
            // The display renders into the codec surface at the capture size and density, so every
            // screen update becomes encoder input.
            virtualDisplay = projection.createVirtualDisplay("Capturing Display", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            encoder.start();
            // For example, 30 fps gives 33 ms, because the cast truncates 33.3.
            frameDelayMs = (long) (1000f / frameRate);
            log("prepare finishing");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log("prepare error");
            return false;
        }
    }

    @Override
    protected void startCapture() {
        captureThread = new HandlerThread("ScreenCaptureThread");
        captureThread.start();

        captureHandler = new CaptureHandler(captureThread.getLooper());
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameDelayMs);
    }

    @Override
    protected void stopCapture() {
        Logger.log("MediaScreenEncoder", "stopRecording:");
        // Requires startCapture to have run; pending drain messages are cleared before the
        // thread's looper quits.
        captureHandler.removeCallbacksAndMessages(null);
        captureThread.quit();
    }

    @Override
    protected void pauseCapture() {
        captureHandler.removeCallbacksAndMessages(null);
        // The standard MediaCodec key for suspending surface input, so frames the display pushes
        // while paused are not encoded.
        setParameter("drop-input-frames", 1);
    }

    @Override
    protected void resumeCapture() {
        captureHandler.removeCallbacksAndMessages(null);
        // The drain timer restarts before input resumes, so frames produced once input is allowed
        // are collected.
        captureHandler.sendEmptyMessageDelayed(0, frameDelayMs);
        setParameter("drop-input-frames", 0);
    }

    @Override
    protected boolean usesOpenGl() {
        return false;
    }

    @Override
    protected void onWriteBuffer(int index, ByteBuffer o, MediaCodec.BufferInfo bufferInfo) {
        // The codec's own timestamp is replaced before the base class writes the buffer.
        bufferInfo.presentationTimeUs = nextPresentationTimeUs();
        super.onWriteBuffer(index, o, bufferInfo);
    }

    private class CaptureHandler extends Handler {
        CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler reschedules itself only while all three flags allow it, so the loop ends
            // once capture stops, pauses or drops.
            synchronized (lock) {
                if(running && !stopped && !dropping) {
                    drainFrame();
                    sendEmptyMessageDelayed(0, frameDelayMs);
                }
            }
        }
    }

    @Override
    protected boolean signalEndOfStream() {
        if (!endOfStream) {
            Logger.log("MediaScreenEncoder", "sending EOS to encoder");
            if (encoder != null) {
                try {
                    encoder.signalEndOfInputStream();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            endOfStream = true;
        }
        return true;
    }

    // presentation time relative to start, never going backwards
    private long nextPresentationTimeUs() {
        long result;
        synchronized (lock) {
            // Elapsed µs since startTimeUs, read under the lock that guards the start time.
            result = System.nanoTime() / 1000L - startTimeUs;
        }
        // For example, a previous value of 500000 and a new reading of 499000 return 500000 again.
        if (result < lastPresentationUs) {
            result = lastPresentationUs;
        }
        lastPresentationUs = result;
        return result;
    }
}
