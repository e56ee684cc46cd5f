/*
 * Reads PCM audio from an AudioSource on its own single-thread executor and hands each filled
 * FrameBuffer to a Callback with a timestamp in microseconds. Calls go in the order prepare, then
 * start, then any of pause, resume and stop. When no source was given, prepare creates one and
 * copies its actual sample rate and channel count back. The loop reuses frame buffers that
 * consumers return through onBufferReleased and drops early reads until timing settles. It derives
 * timestamps from the byte count, so time spent paused leaves no gap. Control flags are volatile,
 * and changes wake a paused loop through this object's monitor.
 */
package com.dorvito.screen.recorder.media.encoder.audio;

import com.dorvito.screen.recorder.media.audioprocess.PcmConverter;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.media.util.AudioSourceFactory;
import com.dorvito.screen.recorder.media.util.BufferCallback;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AudioCapture {

    /**
     * Both methods are called on the capture thread, not on the thread that called start.
     */
    public interface Callback {
        void onFrameAvailable(AudioCapture audioThread, FrameBuffer buf);

        void onError(AudioCapture audioThread, Exception e);
    }

    private final Callback callback;
    private ExecutorService executor;
    private AudioSource audioSource = null;
    private int sampleRate;
    private int channelCount;
    private int bufferSize;
    /**
     * Written by the control methods and read by the loop thread without holding the lock.
     */
    private volatile boolean passThrough;
    private volatile boolean paused;
    private volatile boolean stopped = true;

    /**
     * Running total of bytes handed to the callback; pause does not reset it, and it is the base
     * for computePts.
     */
    private long samplesWritten = 0L;
    /**
     * Fixed from the clock when the first frame is emitted; a negative value means it is not yet
     * set.
     */
    private long startTimeUs = -1L;

    AudioCapture(final int sampleRate, final int channelCount, final Callback callback) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bufferSize = 2048;
        this.callback = callback;
    }

    AudioCapture(final AudioSource source, final Callback callback) {
        this.audioSource = source;
        this.bufferSize = 2048;
        this.callback = callback;
    }

    /**
     * Returns false when the factory yields no source; if start is called anyway, run reports the
     * failure through onError instead of reading.
     */
    public boolean prepare() {
        if (audioSource == null) {
            audioSource = AudioSourceFactory.create(sampleRate, channelCount, 2048, true);
        }
        if (audioSource != null) {
            sampleRate = audioSource.getSampleRate();
            channelCount = audioSource.getChannelCount();
        }

        return audioSource != null;
    }

    void setBufferSize(final int size) {
        // Zero or a negative size falls back to 2048. The loop notices the change before its next
        // read by comparing it with frameSize.
        int newSize = size <= 0 ? 2048 : size;
        if (newSize != bufferSize) {
            bufferSize = newSize;
        }
    }

    public synchronized void start() {
        stopped = false;
        // Each start makes a fresh executor. stop shuts it down without interrupting, so the loop
        // ends once it next sees the stopped flag.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new RecordLoop());
    }

    public synchronized void stop() {
        stopped = true;
        // Wakes a loop waiting while paused so it can see the stopped flag and exit.
        this.notifyAll();
        executor.shutdown();
    }

    public synchronized void pause() {
        paused = true;
        this.notifyAll();
    }

    public synchronized void resume() {
        paused = false;
        this.notifyAll();
    }

    public synchronized void enableRawCopy() {
        passThrough = true;
        this.notifyAll();
    }

    public synchronized void disableRawCopy() {
        passThrough = false;
        this.notifyAll();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    private class RecordLoop implements Runnable {

        /**
         * Pool of frame buffers returned by consumers. It is polled before a new direct buffer is
         * allocated and emptied when the loop ends.
         */
        private final ConcurrentLinkedQueue<FrameBuffer> bufferQueue = new ConcurrentLinkedQueue<>();

        int frameSize;
        int readSize;
        byte[] pcmBuffer;
        ByteBuffer directBuffer;


        BufferCallback bufferListener = new BufferCallback() {
            @Override
            public void onBufferReleased(FrameBuffer buffer, boolean compressed) {
                // Clearing resets position and limit, so the next read fills the buffer from its
                // start.
                buffer.buffer.clear();
                bufferQueue.add(buffer);
            }
        };

        private void configureBuffers() {
            Logger.d("zsn", "mBufferSize:" + bufferSize);
            // Runs at loop start and again whenever bufferSize changes; each call replaces
            // pcmBuffer and directBuffer.
            frameSize = bufferSize;
            readSize = frameSize;
            pcmBuffer = new byte[frameSize];
            directBuffer = null;
            // this source type is read into a separate direct buffer and converted afterwards
            if (audioSource.getType() == 3) {
                // Only half a frame is requested from this source. The size passed on after
                // conversion is taken from the frame buffer, not from this count.
                readSize = frameSize / 2;
                directBuffer = ByteBuffer.allocateDirect(frameSize);
            }
        }

        @Override
        public void run() {
            try {
                if (audioSource != null) {
                    try {
                        configureBuffers();
                        // Bytes per second at two bytes per sample; for example 44100 Hz stereo
                        // gives 176400. It turns byte counts into microseconds.
                        final long bufferDuration = sampleRate * channelCount * 2L;
                        boolean shouldDrop = true;
                        int skipCount = 0;
                        long lastReadTime = (System.nanoTime() / 1000);
                        while (!stopped) {
                            if (!stopped && paused) {
                                synchronized (AudioCapture.this) {
                                    // Checked again under the lock so a resume or stop arriving
                                    // between the first check and wait is not missed. After
                                    // waking, the drop state restarts as it did at loop start, and
                                    // an interrupt ends the loop.
                                    if (!stopped && paused) {
                                        try {
                                            AudioCapture.this.wait();
                                        } catch (final InterruptedException e) {
                                            break;
                                        }
                                        lastReadTime = (System.nanoTime() / 1000);
                                        shouldDrop = true;
                                        skipCount = 0;
                                        continue;
                                    }
                                }
                            }
                            if (frameSize != bufferSize) {
                                configureBuffers();
                            }


                            FrameBuffer audioBuffer = bufferQueue.poll();
                            if (audioBuffer == null) {
                                audioBuffer = new FrameBuffer(bufferListener, ByteBuffer.allocateDirect(frameSize), 0L);
                            }

                            // A source with a directBuffer reads into it for conversion; other
                            // sources read straight into the frame buffer.
                            ByteBuffer buffer = directBuffer != null ? directBuffer : audioBuffer.buffer;
                            buffer.clear();
                            int readSize = audioSource.read(buffer, this.readSize);
                            // A read that returns after pause or stop is discarded and adds
                            // nothing to the byte total.
                            if (!paused && !stopped) {
                                // until two frames have been accepted, drop reads that return faster than half their duration
                                if (shouldDrop) {
                                    final long readTime = (System.nanoTime() / 1000);
                                    // A dropped read is not counted, so it neither advances
                                    // timestamps nor counts toward the two accepted reads.
                                    if (shouldDropFrame(readTime, lastReadTime, readSize, bufferDuration)) {
                                        lastReadTime = readTime;
                                        continue;
                                    }
                                    if (++skipCount >= 2) {
                                        shouldDrop = false;
                                    }
                                    lastReadTime = readTime;
                                }

                                if (readSize > 0) {
                                    buffer = audioBuffer.buffer;
                                    if (passThrough) {
                                        // pcmBuffer is never filled, so this writes silence
                                        buffer.put(pcmBuffer, 0, readSize);
                                    } else if (directBuffer != null) {
                                        PcmConverter.convert(directBuffer, buffer, 0, readSize);
                                        // The length passed on becomes whatever remains in the
                                        // frame buffer after conversion.
                                        readSize = buffer.remaining();
                                    }

                                    buffer.clear();
                                    // Sets position to zero and the limit to the payload length,
                                    // so the consumer sees exactly readSize bytes.
                                    buffer.limit(readSize);
                                    audioBuffer.timeUs = computePts(readSize, bufferDuration);
                                    callback.onFrameAvailable(AudioCapture.this, audioBuffer);
                                }
                            }
                        }
                    } finally {
                        // Runs on any exit from the loop, normal or by exception, so the source is
                        // released on this thread when capture ends.
                        bufferQueue.clear();
                        audioSource.release();
                    }
                } else {
                    Logger.w("arta", "failed to initialize AudioRecord");
                    callback.onError(AudioCapture.this, new RuntimeException("failed to initialize AudioRecord"));
                }
            } catch (Exception e) {
                Logger.e("arta", "AudioThread#run", e);
                callback.onError(AudioCapture.this, new RuntimeException("AudioThread#run error", e));
            }
            Logger.d("arta", "AudioThread:finished");
        }
    }

    /**
     * Returns true when less than half of the read's audio duration has passed since the previous
     * read. Example: 2048 bytes at 176400 bytes per second is 11609 us of audio, so frameDuration
     * is 5804 us. A read arriving 3000 us after the previous one is then dropped.
     */
    private boolean shouldDropFrame(final long currentTime, final long lastReadTime, final int readSize,
                                    final long bufferDuration) {
        final long frameDuration = readSize * 1000000L / bufferDuration / 2L;
        final long diff = currentTime - lastReadTime;
        if (diff <= frameDuration) {
            Logger.d("arta", "drop " + frameDuration + " " + diff);
            return true;
        }
        Logger.d("arta", "encode " + frameDuration + " " + diff);
        return false;
    }

    /**
     * The first call fixes the start from the clock. Each frame is stamped with that start plus
     * all bytes so far, including its own, converted to microseconds. Example at 176400 bytes per
     * second: after three 2048-byte frames the total is 6144 bytes, so the third frame is stamped
     * start plus 34829 us.
     */
    private long computePts(int readSize, long bufferDuration) {
        if (startTimeUs < 0L) {
            startTimeUs = (System.nanoTime() / 1000);
            if (startTimeUs < 0) {
                com.dorvito.screen.recorder.media.log.Logger.logError(new RuntimeException("audio pts " + startTimeUs + " error"));
            }
        }
        this.samplesWritten += readSize;
        return startTimeUs + samplesWritten * 1000000 / bufferDuration;
    }
}
