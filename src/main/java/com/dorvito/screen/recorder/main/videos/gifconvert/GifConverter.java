/*
 * Decodes a time range of a video to a surface, samples frames at the GIF frame interval and feeds
 * them to a Muxer that writes the output file. Callers set the input path, output path, range and
 * listener, then call prepare, which sizes the output and starts a worker thread running
 * DrawingTask. That thread creates the drawing surface, prepares the decoder and calls onReady,
 * after which start opens the file and starts decoding. Decoder callbacks push sampled frames into
 * a bounded queue. The worker drains the queue, renders each frame, grabs it as a bitmap, adds it
 * to the muxer and reports progress. finish releases resources and reports one of error, cancel or
 * success.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.gif.GifPreferences;
import com.dorvito.screen.recorder.main.gif.ResolutionCalculator;
import com.dorvito.screen.recorder.main.gif.encoder.Muxer;
import com.dorvito.screen.recorder.main.gif.encoder.MuxerException;
import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.decoder.video.VideoDecoder;
import com.dorvito.screen.recorder.media.gl.DrawingSurface;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class GifConverter {

    /**
     * Created anew by setInputPath, so setInputPath must come before setRange and prepare.
     */
    private VideoDecoder decoder;

    /**
     * Created anew by setOutputPath, which must come before prepare because configureSize calls
     * setDimensions on it.
     */
    private Muxer muxer;
    /**
     * The range as passed to setRange. The worker uses it for the empty-range check and for
     * progress.
     */
    private long startTime;
    private long endTime;

    private String outputPath;

    /**
     * Holds at most 10 frames. The decoder callback offers frames without blocking, and the worker
     * drains them.
     */
    private BlockingQueue<FrameBuffer> frameQueue;

    private int outputWidth;
    private int outputHeight;

    private GifConverter.DrawingTask drawingTask;

    private GifConverter.ConvertListener listener;

    /**
     * Starts at 100 but is replaced by the preference value in setOutputPath. The same value is
     * the muxer's frame delay and the sampling step in startDecoding.
     */
    private int frameIntervalMs = 100;

    public GifConverter() {
        frameQueue = new LinkedBlockingDeque<>(10);
    }

    public void setInputPath(String inputPath) {
        decoder = new VideoDecoder();
        decoder.setDataSource(inputPath);
    }

    public void setOutputPath(String outputPath) {
        muxer = new Muxer();
        muxer.setLoopCount(0);
        frameIntervalMs = GifPreferences.getInstance(DuRecorderApplication.getAppContext()).getDelay();
        muxer.setFrameDelay(frameIntervalMs);
        muxer.setQuality(GifPreferences.getInstance(DuRecorderApplication.getAppContext()).getQuality());
        this.outputPath = outputPath;
    }

    private void configureSize() {
        // Falls back to 240x240 when the decoder has no track format; ResolutionCalculator
        // then derives the GIF size.
        int width = 240;
        int height = 240;
        MediaFormat format = decoder.getFormat();
        if (format != null) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
        Pair<Integer, Integer> pair = ResolutionCalculator.calculate(width, height);
        outputWidth = pair.first;
        outputHeight = pair.second;
        muxer.setDimensions(outputWidth, outputHeight);
    }


    public void setRange(long startTimeMs, long endTimeMs) {
        startTime = startTimeMs;
        endTime = endTimeMs;
        // The decoder takes microseconds, so 2 000 becomes 2 000 000. The unscaled values are kept
        // for progress.
        decoder.setRange(startTimeMs * 1000, endTimeMs * 1000);
    }

    /**
     * configureSize runs on the caller's thread, while decoder preparation happens later on the
     * worker thread.
     */
    public void prepare() {
        Logger.log("GifConverter", "prepare");
        configureSize();
        drawingTask = new GifConverter.DrawingTask();
        new Thread(drawingTask, "Gif Convert").start();
    }

    /**
     * Wires decoder events to the worker: errors set its error flags, end of stream requests a
     * stop, and decoded frames are sampled into frameQueue. The result of decoder.prepare decides
     * in run between onReady and an error finish.
     */
    private boolean startDecoding(Surface surface) {
        decoder.setCallback(new DecodeEngine.Callback() {
            private long lastTimestamp = 0;

            @Override
            public void onStarted(DecodeEngine engine, boolean videoOrAudio) {
                Logger.log("GifConverter", "onDecodeStart");
            }

            @Override
            public void onStopped(DecodeEngine engine, boolean videoOrAudio) {
                Logger.log("GifConverter", "onDecodeStop");
            }

            @Override
            public void onError(DecodeEngine engine, boolean videoOrAudio, Exception e) {
                Logger.log("GifConverter", "onDecodeError");
                drawingTask.onDecodeError();
            }

            @Override
            public void onFormatChanged(DecodeEngine engine, boolean videoOrAudio, MediaFormat mediaFormat) {
                Logger.log("GifConverter", "onInputFormatReceived");
            }

            @Override
            public void onOutputFormatChanged(DecodeEngine engine, boolean videoOrAudio, MediaFormat mediaFormat) {
                Logger.log("GifConverter", "onOutputFormatReceived");
            }

            @Override
            public void onFrameDecoded(DecodeEngine engine, boolean videoOrAudio, FrameBuffer frameBuffer) {
                // The end-of-stream buffer holds no frame to draw. It is released, and
                // onEndOfStream stops the worker.
                if ((frameBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    frameBuffer.release();
                    return;
                }
                // After stop or cancel, frames are released instead of queued.
                if (drawingTask != null && drawingTask.stopRequested) {
                    frameBuffer.release();
                    return;
                }
                // Keep at most one frame per frame interval
                if (lastTimestamp == 0) {
                    lastTimestamp = frameBuffer.timeUs / 1000;
                } else {
                    // lastTimestamp advances by one interval rather than to the frame time, so
                    // after a gap the kept frames come closer together until sampling catches up.
                    // Example with 100: after a kept frame at 1000, 1250 is kept and the marker
                    // moves to 1100, so 1283 is kept too (183 >= 100) and the marker moves to
                    // 1200.
                    if (frameBuffer.timeUs / 1000 - lastTimestamp < frameIntervalMs) {
                        frameBuffer.release();
                        return;
                    } else {
                        lastTimestamp = lastTimestamp + (long) frameIntervalMs;
                    }
                }
                // offer never blocks the decoder. When the queue is full, the frame is dropped and
                // its buffer released.
                boolean add = frameQueue.offer(frameBuffer);
                if (!add) {
                    frameBuffer.release();
                }
            }

            @Override
            public void onEndOfStream(DecodeEngine engine, boolean videoOrAudio) {
                Logger.log("GifConverter", "onDecodeReachEOS");
                // Sets only stopRequested, so the worker still drains the queued frames before it
                // exits.
                drawingTask.stop();
            }
        });

        decoder.setSurface(surface);

        return decoder.prepare();
    }


    public void start() {
        Logger.log("GifConverter", "start");
        try {
            // A failure to open the output is treated as a decode error. That aborts the worker
            // loop and ends in onError, with the file deleted.
            muxer.start(new FileOutputStream(outputPath));
            decoder.start();
        } catch (FileNotFoundException e) {
            Logger.log("GifConverter", "" + e);
            drawingTask.onDecodeError();
        }
    }

    /**
     * Does nothing until prepare has created the task.
     */
    public void cancel() {
        if (drawingTask != null) {
            drawingTask.cancel();
        }
    }

    public void setListener(GifConverter.ConvertListener listener) {
        this.listener = listener;
    }


    public interface ConvertListener {
        void onReady();

        void onProgress(int progress);

        void onCancel();

        void onSuccess();

        void onError();
    }

    class DrawingTask implements Runnable {
        private DrawingSurface outputSurface;
        /**
         * Set by stop and by cancel. The loop can exit once this is set and the queue is empty.
         */
        private boolean stopRequested = false;
        /**
         * Set by cancel and by onDecodeError. The loop breaks at its next check, even with frames
         * still queued.
         */
        private boolean aborted = false;
        /**
         * Lets finish tell an error abort apart from a cancel.
         */
        private boolean decodeError = false;

        public void stop() {
            stopRequested = true;
        }

        public void cancel() {
            stopRequested = true;
            aborted = true;
            if (muxer != null) {
                muxer.cancel();
            }
        }

        /**
         * Called from the decoder's error callback, from start when the file cannot be opened, and
         * on a muxer failure.
         */
        public void onDecodeError() {
            decodeError = true;
            aborted = true;
        }

        @Override
        public void run() {
            Logger.log("GifConverter", "SurfaceDrawingTask start.");
            // An empty range is reported as an error before any surface or decoder work.
            if (endTime == startTime) {
                Logger.log("GifConverter", "range error");
                finish(0, true);
                return;
            }
            try {
                outputSurface = new DrawingSurface(outputWidth, outputHeight);
                outputSurface.setFlipY(true);
            } catch (Exception e) {
                Logger.log("GifConverter", "init OutputSurface error");
                finish(0, true);
                return;
            }

            Surface surface = outputSurface.getSurface();
            if (surface == null) {
                Logger.log("GifConverter", "surface is null");
                finish(0, true);
                return;
            }
            // The decoder needs the output surface, so it is prepared only after the surface
            // exists.
            if (startDecoding(surface)) {
                if (listener != null) {
                    listener.onReady();
                }
                int frameCount = 0;
                FrameBuffer buffer = null;

                // The loop runs while more frames may come or some are still queued. The 500 ms
                // poll timeout lets it recheck the flags while the decoder is slow.
                while (!stopRequested || frameQueue.size() != 0) {
                    if (aborted) {
                        break;
                    }

                    try {
                        buffer = frameQueue.poll(500, TimeUnit.MILLISECONDS);
                        if (buffer == null) {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        if (aborted) {
                            break;
                        }
                        continue;
                    }

                    Logger.log("GifConverter", "buffer is taken");

                    final long presentationTime;

                    presentationTime = buffer.timeUs / 1000;
                    // Draws the decoded frame onto outputSurface so grabFrame can read it back.
                    buffer.render(true);
                    // aborted is rechecked after each slow step, so a cancel stops work before the
                    // next render, grab or muxer call.
                    if (aborted) {
                        break;
                    }
                    Bitmap bitmap = outputSurface.grabFrame();
                    if (bitmap == null) {
                        continue;
                    }
                    frameCount++;

                    Logger.log("GifConverter", "bitmap:" + bitmap);

                    if (aborted) {
                        break;
                    }
                    try {
                        // A muxer error is logged and aborts the run, which finish reports as an error.
                        muxer.addFrame(bitmap);
                    } catch (MuxerException e) {
                        Logger.log("GifConverter", "" + e);
                        onDecodeError();
                    }
                    if (aborted) {
                        break;
                    }
                    if (listener != null) {

                        if (endTime == startTime) {
                            Logger.log("GifConverter", "range error");
                            break;
                        }
                        // Example: a start of 2 000, an end of 12 000 and a frame at 7 000 give
                        // 100 * 5 000 / 10 000 = 50.
                        listener.onProgress((int) (100 * (presentationTime - startTime) / (endTime - startTime)));
                    }
                }

                // This only means at least one frame reached the muxer. finish still gives error
                // and abort precedence.
                boolean success = frameCount > 0;

                // 100 is sent only for a run that was not aborted.
                if (success & !aborted & listener != null) {
                    listener.onProgress(100);
                }

                // Frames left after a break still hold decoder buffers, so each is released before
                // the queue is cleared.
                if (GifConverter.this.frameQueue.size() > 0) {
                    Iterator<FrameBuffer> iterator = GifConverter.this.frameQueue.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().release();
                    }
                }
                GifConverter.this.frameQueue.clear();

                finish(frameCount, decodeError);
                Logger.log("GifConverter", "SurfaceDrawingTask end.");

            } else {
                finish(0, true);
            }

        }

        /**
         * Resources are released before the listener is told, in every case. The checks run in
         * order: error first, so a decode error, which also sets aborted, reports onError; then
         * cancel; then at least one frame. Only success keeps and scans the file, and every other
         * outcome deletes it.
         */
        private void finish(int frameCount, boolean error) {
            Logger.log("GifConverter", "onSurfaceDrawingFinish");
            if (outputSurface != null) {
                outputSurface.release();
            }
            decoder.release();
            muxer.finish();
            if (listener != null) {
                if (error) {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onError();
                } else if (aborted) {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onCancel();
                } else if (frameCount > 0) {
                    FileHelper.scanFile(outputPath);
                    listener.onSuccess();
                } else {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onError();
                }
            }
        }
    }

}
