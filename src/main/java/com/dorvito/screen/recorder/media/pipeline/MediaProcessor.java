/*
 * Base class for the track processors that MediaPipeline drives. Subclasses implement start, stop
 * and isAudio, and report events through the protected notify helpers. These forward to the
 * ProcessorListener set by setPipeline, tagging each event with the track kind from isAudio().
 * release() defaults to stop(), and seekTo() does nothing unless overridden.
 */
package com.dorvito.screen.recorder.media.pipeline;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.util.FrameBuffer;

public abstract class MediaProcessor {
    private ProcessorListener pipeline;

    public abstract boolean start();

    public abstract void stop();

    protected abstract boolean isAudio();

    public void release() {
        stop();
    }

    public synchronized void seekTo(long timeUs) {
    }

    public void setPipeline(MediaProcessor.ProcessorListener listener) {
        pipeline = listener;
    }

    /**
     * Each notify helper drops the event and returns false when no listener is set, and returns
     * true after the listener call completes. Callbacks run on the caller's thread.
     */
    protected boolean notifyError(Exception e) {
        if (pipeline != null) {
            pipeline.onError(this, e, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyEndOfStream() {
        if (pipeline != null) {
            pipeline.onEndOfStream(this, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyFrameAvailable() {
        if (pipeline != null) {
            pipeline.onFrameAvailable(this, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyFormatReady(MediaFormat format) {
        if (pipeline != null) {
            pipeline.onFormatReady(this, format, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifySampleReady(FrameBuffer frame) {
        if (pipeline != null) {
            pipeline.onSampleReady(this, frame, isAudio());
            return true;
        }
        return false;
    }

    /**
     * MediaPipeline's implementation of onSampleReady may block the calling processor until all
     * formats are reported.
     */
    public interface ProcessorListener {
        void onFormatReady(MediaProcessor mediaProcessor, MediaFormat format, boolean audio);

        void onSampleReady(MediaProcessor mediaProcessor, FrameBuffer frameBuffer, boolean audio);

        void onEndOfStream(MediaProcessor mediaProcessor, boolean audio);

        void onFrameAvailable(MediaProcessor mediaProcessor, boolean audio);

        void onError(MediaProcessor producer, Exception error, boolean audio);
    }
}
