/*
 * Drives one file through a video or image processor plus an audio speed processor, and merges
 * their events into a single PipelineListener stream. The constructor builds the processors and
 * wires each to one shared ProcessorListener. start() starts the picture processor first, then
 * audio. Processor callbacks wait until start() has finished, collect each started track's output
 * format and report them together through onFormatsReady. Samples are held back until that report,
 * and a track that ends without a format is dropped from the wait. stop() releases every
 * processor, after which start() throws.
 */
package com.dorvito.screen.recorder.media.pipeline;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.audioprocess.AudioInfo;
import com.dorvito.screen.recorder.media.audioprocess.AudioSpeedProcessor;
import com.dorvito.screen.recorder.media.imageprocessing.ImageProcessor;
import com.dorvito.screen.recorder.media.imageprocessing.VideoProcessor;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;

public class MediaPipeline {
    private boolean running;
    private boolean prepared;
    private boolean formatsReady;
    private boolean videoStarted;
    private boolean audioStarted;
    private String path;
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    private VideoProcessor videoProcessor;
    private ImageProcessor imageProcessor;
    private AudioSpeedProcessor audioProcessor;

    /**
     * A non-null audioInfo must match audioFormat in sample rate and channel count, else
     * IllegalArgumentException. An image format wins over a video format, and at least one is
     * required. processorListener is a field initializer, so it is already set when this body
     * runs, although it is declared further down.
     */
    public MediaPipeline(String path, VideoProcessor.VideoProcessFormat videoFormat, AudioSpeedProcessor.Format audioFormat,
                         ImageProcessor.VideoProcessFormat imageFormat,
                         ItemTimeline itemTimeline, TimedItemQueue timedItemQueue,
                         AudioInfo audioInfo, boolean fromExported) {
        running = false;
        prepared = false;
        formatsReady = false;
        if (audioInfo != null && audioInfo.getSampleRate() != audioFormat.sampleRate
                || audioInfo != null && audioInfo.getChannelCount() != audioFormat.channels) {
            throw new IllegalArgumentException("Audio format error!");
        }
        this.path = path;
        if (imageFormat != null) {
            imageProcessor = new ImageProcessor(path, imageFormat, itemTimeline, timedItemQueue);
            imageProcessor.setPipeline(processorListener);
        } else if (videoFormat == null) {
            throw new IllegalArgumentException("VideoProcessor and ImageProcessor are both null!");
        } else {
            videoProcessor = new VideoProcessor(path, videoFormat, itemTimeline, timedItemQueue);
            videoProcessor.setPipeline(processorListener);
        }
        audioProcessor = new AudioSpeedProcessor(path, audioFormat, audioInfo, fromExported);
        audioProcessor.setPipeline(processorListener);
    }

    public synchronized boolean start() {
        // Fails with IllegalStateException after stop(), which nulls the processors.
        if ((videoProcessor != null || imageProcessor != null) && audioProcessor != null) {
            running = true;
            if (imageProcessor != null) {
                // If the picture side fails to start, audio is not started and false is returned.
                videoStarted = imageProcessor.start();
                if (!videoStarted) {
                    running = false;
                    return false;
                }
            } else {
                videoStarted = videoProcessor.start();
                if (!videoStarted) {
                    running = false;
                    return false;
                }
                // In video mode, the audio processor's rangeStartUs is copied from the video
                // config's rangeStart, so both tracks begin at the same range start.
                audioProcessor.getFormat().rangeStartUs = videoProcessor.getConfig().rangeStart;
            }
            // The audio result is only recorded. prepared becomes true either way, which lets
            // callbacks waiting in onFormatReady proceed.
            audioStarted = audioProcessor.start();
            prepared = true;
            return true;
        }
        throw new IllegalStateException("DuVideoProcessor has been released!");
    }

    /**
     * Each processor is stopped, released and nulled; seekTo() and the frame getters then skip it.
     */
    public synchronized void stop() {
        running = false;
        if (videoProcessor != null) {
            videoProcessor.stop();
            videoProcessor.release();
            videoProcessor = null;
        }
        if (audioProcessor != null) {
            audioProcessor.stop();
            audioProcessor.release();
            audioProcessor = null;
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
            imageProcessor.release();
            imageProcessor = null;
        }
    }

    public synchronized boolean isAudioStarted() {
        return audioStarted;
    }

    public synchronized boolean isVideoStarted() {
        return videoStarted;
    }

    public synchronized boolean isImageMode() {
        return imageProcessor != null;
    }

    public synchronized void seekTo(long timeUs) {
        if (videoProcessor != null) {
            videoProcessor.seekTo(timeUs);
        }
        if (audioProcessor != null) {
            audioProcessor.seekTo(timeUs);
        }
        if (imageProcessor != null) {
            imageProcessor.seekTo(timeUs);
        }
    }

    /**
     * Returns null in image mode, just as getImageFrame does in video mode.
     */
    public Bitmap getVideoFrame() {
        if (videoProcessor != null) {
            return videoProcessor.getPreviewBitmap();
        }
        return null;
    }

    public Bitmap getImageFrame() {
        if (imageProcessor != null) {
            return imageProcessor.getFrameBitmap();
        }
        return null;
    }

    /**
     * Shared by all processors. Its synchronized (this) blocks lock this listener object, not the
     * MediaPipeline.
     */
    private MediaProcessor.ProcessorListener processorListener = new MediaProcessor.ProcessorListener() {
        @Override
        public void onFormatReady(MediaProcessor mediaProcessor, MediaFormat mediaFormat, boolean audio) {
            Logger.debug("dpor", "onOutputFormatReceived " + mediaFormat + " " + audio + " " + audioStarted + " " + videoStarted);
            synchronized (this) {
                // Wait until start() has finished before accepting formats
                try {
                    while (running && !prepared) {
                        // Polls every 10 ms until start() sets prepared or running is cleared.
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }
                // A format arriving after stop() is ignored.
                if (!running || !prepared) {
                    return;
                } else if (audio) {
                    audioFormat = mediaFormat;
                } else {
                    videoFormat = mediaFormat;
                }
                // Report only once every started track has delivered its format
                if ((audioStarted && audioFormat == null) || (videoStarted && videoFormat == null)) {
                } else {
                    // Example: with audio and video started, a video format arriving first leaves
                    // audioFormat null and nothing is reported; the later audio format triggers
                    // onFormatsReady with both. In image mode videoStarted comes from the image
                    // processor, so its format is awaited too.
                    Logger.debug("dpor", "all onOutputFormatReceived " + mediaFormat + " " + audio);
                    if (listener != null) {
                        listener.onFormatsReady(MediaPipeline.this, audioFormat, videoFormat);
                    }
                    // Lets samples waiting in onSampleReady through.
                    formatsReady = true;
                }
            }
        }

        // Runs on the producer's thread and blocks it until formats are reported, so no sample
        // reaches the listener before onFormatsReady. Samples arriving after stop(), or with no
        // listener set, are released instead of being forwarded.
        @Override
        public void onSampleReady(MediaProcessor producer, FrameBuffer frame, boolean audio) {
            synchronized (this) {
                try {
                    while (running && !formatsReady) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }
                if (!running || !formatsReady) {
                    frame.release();
                    return;
                }
            }
            // The listener is read once into a local so that a concurrent setListener cannot
            // change it between the null check and the call.
            PipelineListener pipelineListener = listener;
            if (pipelineListener != null) {
                pipelineListener.onSampleReady(MediaPipeline.this, frame, audio);
            } else {
                frame.release();
            }
        }

        // Example: with both tracks started and the audio format already known, a video end before
        // any video format sets videoStarted false and formatsReady true, so pending audio samples
        // flow. The end is forwarded to the listener in every case.
        @Override
        public void onEndOfStream(MediaProcessor producer, boolean audio) {
            synchronized (this) {
                // Video ended without a format: stop waiting for it
                if (!formatsReady && !audio && videoFormat == null) {
                    videoStarted = false;
                    if (!audioStarted || audioFormat != null) {
                        formatsReady = true;
                    }
                }
                // Audio ended without a format: stop waiting for it
                if (!formatsReady && audio && audioFormat == null) {
                    audioStarted = false;
                    if (!videoStarted || videoFormat != null) {
                        formatsReady = true;
                    }
                }
            }
            if (listener != null) {
                listener.onEndOfStream(MediaPipeline.this, audio);
            }
        }

        @Override
        public void onFrameAvailable(MediaProcessor mediaProcessor, boolean audio) {
            PipelineListener pipelineListener = listener;
            if (pipelineListener != null) {
                pipelineListener.onFrameAvailable(MediaPipeline.this, audio);
            }
        }

        @Override
        public void onError(MediaProcessor producer, Exception error, boolean audio) {
            if (listener != null) {
                listener.onError(MediaPipeline.this, error, audio);
            }
        }
    };

    /**
     * onFormatsReady passes null for a track that was never started. A frame given to
     * onSampleReady is handed over to the receiver, since the pipeline releases frames itself only
     * when it drops them.
     */
    public interface PipelineListener {
        void onFormatsReady(MediaPipeline pipeline, MediaFormat audioFormat, MediaFormat videoFormat);

        void onSampleReady(MediaPipeline pipeline, FrameBuffer frameBuffer, boolean audio);

        void onEndOfStream(MediaPipeline pipeline, boolean audio);

        void onFrameAvailable(MediaPipeline pipeline, boolean audio);

        void onError(MediaPipeline pipeline, Exception error, boolean audio);
    }

    /**
     * Read from processor threads without locking. If it is unset, samples are released and the
     * other events are dropped.
     */
    private PipelineListener listener;

    public void setListener(PipelineListener listener) {
        this.listener = listener;
    }
}
