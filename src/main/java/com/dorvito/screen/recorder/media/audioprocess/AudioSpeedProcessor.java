/*
 * Turns one audio track into an encoded audio stream for the surrounding media pipeline, and
 * chooses between a passthrough path and a processing path when start() runs. Passthrough needs a
 * readable source file with positive volume, an extractor that prepares and seeks, and no change
 * to channels, rate, volume, effect, codec or speed. In that case compressed samples from
 * MediaExtractorWrapper go straight out with retimed stamps. Otherwise PCM comes from an
 * AudioDecoder or, as a fallback, from an AudioProcessor, and each chunk passes through
 * processBuffer for resampling, channel conversion, volume and effect before a small buffer pool
 * carries it into AudioEncoder. outputTimeUs and lastInputTimeUs, advanced by adjustTimestamp,
 * give output timing, and seekTo only takes effect while not running.
 */
package com.dorvito.screen.recorder.media.audioprocess;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.decoder.audio.AudioDecoder;
import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.encoder.audio.AudioEncoder;
import com.dorvito.screen.recorder.media.pipeline.MediaExtractorWrapper;
import com.dorvito.screen.recorder.media.pipeline.MediaProcessor;
import com.dorvito.screen.recorder.media.audioprocess.generator.AudioProcessor;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedController;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.util.BufferCallback;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes an audio track: passes it through unchanged when possible, otherwise
 * decodes it (or generates it via the tempo stretcher), applies speed, volume and
 * effect, and re-encodes it.
 */
public class AudioSpeedProcessor extends MediaProcessor {
    private static final String TAG = "apor";
    private String inputPath;
    /**
     * Requested output settings; getSourceDurationUs may overwrite its rangeEndUs with the clamped
     * end.
     */
    private Format format;
    /**
     * Optional effect; a non-null value forces the processing path and is applied to every full
     * output buffer.
     */
    private AudioInfo effect;

    public Format getFormat() {
        return format;
    }

    /**
     * When false, start() returns false instead of switching to the tempo stretcher.
     */
    private boolean fallbackAllowed;
    private MediaExtractorWrapper extractor;
    private DecodeEngine audioDecoder;
    private AudioEncoder audioEncoder;

    /**
     * Non-null only on the fallback path; then getSampleRateForTime skips resampling and
     * queueOutput ends the stream at durationUs.
     */
    private AudioProcessor tempoStretcher;
    //Output time at which the tempo stretcher output ends.
    private long durationUs;

    /**
     * Set only by applyFormat; the extractor's onStarted announces it to the pipeline.
     */
    private MediaFormat outputFormat;
    /**
     * Rate and channel count of the incoming PCM; they start as the requested values and are
     * replaced by the decoder's output format.
     */
    private int sampleRate;
    private int channelCount;

    /**
     * Gates the loops in processBuffer and takeFreeBuffer; once false, recycleBuffer drops
     * returned buffers.
     */
    private boolean running = false;

    /**
     * Only stores settings; the source file is not touched until start().
     */
    public AudioSpeedProcessor(String inputPath, Format format, AudioInfo effect, boolean fallbackAllowed) {
        if (format == null) throw new IllegalArgumentException("The format is null!");
        this.inputPath = inputPath;
        this.format = format;
        this.effect = effect;
        this.fallbackAllowed = fallbackAllowed;

        this.sampleRate = this.format.sampleRate;
        this.channelCount = this.format.channels;
    }

    @Override
    public boolean start() {
        // Collects every reason the passthrough or decoder path cannot be used; a missing file
        // fails at once unless fallback is allowed.
        boolean fallback = false;
        //Check if we can use the extractor
        if (TextUtils.isEmpty(inputPath) || !new File(inputPath).exists()) {
            fallback = true;
            if (!fallbackAllowed) return false;
        }

        // Zero or negative volume skips the extractor and decoder, so output comes only from the
        // tempo stretcher.
        if (format.volume <= 0) fallback = true;

        if (!fallback) {
            extractor = new MediaExtractorWrapper(inputPath, true);
            MediaFormat mf = extractor.prepare();
            if (mf == null) {
                fallback = true;
            } else {
                //Make sure we can start at the right position:
                boolean seekSupported = extractor.seekTo(format.rangeStartUs, format.rangeEndUs, 2) >= 0;
                if (!seekSupported) fallback = true;
                else {
                    //If no editing is needed:
                    if (!needsProcessing(mf)) {
                        // Passthrough: samples keep their encoding and only get new timestamps in
                        // extractorCallback.
                        applyFormat(mf);
                        extractor.setListener(extractorCallback);
                        extractor.start();
                        running = true;
                        return true;
                    } else {
                        // Processing needed, so the extractor is released and the decoder below
                        // opens the file itself.
                        extractor.stop();
                    }
                }
            }
        }

        // Covers fallback caused by volume, extractor prepare or seek failure.
        if (fallback && !fallbackAllowed) return false;

        // Resets resample state so the first buffer's computed rate differs from currentRate and a
        // resampler is built for it.
        currentRate = -1;
        resampler = null;

        //Build encoder
        audioEncoder = new AudioEncoder(format.sampleRate, format.channels, false);
        // The encoder must be prepared and started before any PCM arrives, because its
        // onFormatChanged callback fills the buffer pool that processBuffer draws from.
        audioEncoder.setCallback(encoderCallback);
        if (!audioEncoder.prepare()) {
            return false;
        }
        audioEncoder.start();

        //Build speed controller
        this.speedController = new SpeedController(this.format.speeds);

        //Build decoder
        if (!fallback) {
            // The speed controller already exists here, because decoded frames reach
            // getSampleRateForTime as soon as the decoder starts.
            audioDecoder = new AudioDecoder();
            audioDecoder.setDataSource(inputPath);
            if (audioDecoder.prepare()) {
                audioDecoder.setCallback(decoderCallback);
                audioDecoder.setRange(format.rangeStartUs, format.rangeEndUs, false);
                audioDecoder.start();
            } else {
                // A decoder that fails to prepare falls through to the tempo stretcher when
                // allowed.
                fallback = true;
                if (!fallbackAllowed) return false;
            }
        }

        if (fallback) {
            // Fallback output is produced at the requested rate and channel count, so no decoder
            // format applies.
            this.sampleRate = this.format.sampleRate;
            this.channelCount = this.format.channels;

            // durationUs is an end time: the current output time (set by seekTo) plus the source's
            // output length. After seekTo(2000000) and a 5 s source at speed 1 it becomes 7000000.
            this.durationUs = outputTimeUs;

            // Without a file the range length is used as is, with no speed mapping; an existing
            // file goes through getSourceDurationUs, which applies the speed ranges.
            long srcDuration = 0;
            if (TextUtils.isEmpty(inputPath) || !new File(inputPath).exists())
                srcDuration = this.format.rangeEndUs - this.format.rangeStartUs;
            else srcDuration = getSourceDurationUs(inputPath);

            this.durationUs += srcDuration;

            // Stretcher buffers arrive through stretcherCallback and follow the same processBuffer
            // path as decoded PCM.
            tempoStretcher = new AudioProcessor(this.format.sampleRate, this.format.channels);
            tempoStretcher.setCallback(stretcherCallback);
            tempoStretcher.start();
        }

        running = true;
        return true;
    }

    /**
     * Missing keys yield 0. The new rate and channel count decide when a resampler is built and
     * how convertChannels maps channels.
     */
    private void applyFormat(MediaFormat format) {
        outputFormat = format;
        sampleRate = MediaFormatUtils.getInteger(format, MediaFormat.KEY_SAMPLE_RATE, 0);
        channelCount = MediaFormatUtils.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
    }

    @Override
    public void stop() {
        // running is cleared first so waiting loops exit; each callback is detached before its
        // component stops, so no late callbacks reach this object.
        running = false;

        if (audioDecoder != null) {
            audioDecoder.setCallback((DecodeEngine.Callback) null);
            audioDecoder.stop();
        }

        if (tempoStretcher != null) {
            tempoStretcher.setCallback(null);
            tempoStretcher.stop();
        }

        if (audioEncoder != null) {
            audioEncoder.setCallback((MediaEncoder.MediaEncoderCallback) null);
            audioEncoder.stop();
        }

        if (extractor != null) {
            extractor.setListener(null);
            extractor.stop();
        }
    }

    /**
     * Shuts down every component before the base class reports end of stream.
     */
    @Override
    protected boolean notifyEndOfStream() {
        stop();
        return super.notifyEndOfStream();
    }

    /**
     * Reads the file duration in milliseconds and converts it to microseconds. A negative start
     * counts as 0. A negative end means the end of the file, and an end past the file or before
     * the start is clamped to the file length. For a 10 s file with range 2000000 to -1, start
     * 2000000 and end 10000000 go to the speed controller. A missing or unparsable duration throws
     * a RuntimeException and the method returns 0.
     */
    private long getSourceDurationUs(String input) {
        long dur = 0;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(input);
            long fileDur = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

            long start = Math.max(format.rangeStartUs, 0);
            if (format.rangeEndUs > fileDur
                    || (format.rangeEndUs >= 0 && format.rangeEndUs < format.rangeStartUs))
                format.rangeEndUs = fileDur;
            long end = format.rangeEndUs >= 0 ? format.rangeEndUs : fileDur;

            dur = speedController.getOutputDuration(start, end);
        } catch (RuntimeException e) {
            //Unreadable source: report a duration of 0.
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
        return dur;
    }

    /**
     * Any one mismatch forces decoding and re-encoding. Because missing keys read as 0, a format
     * without rate or channel count always needs processing unless 0 was requested.
     */
    private boolean needsProcessing(MediaFormat format) {
        int srcSampleRate = MediaFormatUtils.getInteger(format, MediaFormat.KEY_SAMPLE_RATE, 0);
        int srcChannelCount = MediaFormatUtils.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
        String srcMime = format.getString(MediaFormat.KEY_MIME);
        Logger.log(TAG, "needToProcess:<" + srcChannelCount + " " + this.format.channels + ">,"
                + " <" + srcSampleRate + " " + this.format.sampleRate + ">,"
                + " <" + this.format.volume + ">,"
                + " <" + (effect != null) + ">,"
                + " <" + srcMime + ">, <speed size:" + (this.format.speeds != null ? this.format.speeds.size() : null) + ">");

        return srcChannelCount != this.format.channels
                || srcSampleRate != this.format.sampleRate
                || this.format.volume != 1
                || effect != null
                || !TextUtils.equals(srcMime, MediaFormat.MIMETYPE_AUDIO_AAC)
                || (this.format.speeds != null && !this.format.speeds.isEmpty());
    }

    //--------SpeedController--------
    private SpeedController speedController;

    /**
     * Resample params
     */
    private ByteBuffer inputBuffer, resampleBuffer;
    /**
     * -1 after start() means no rate has been chosen yet.
     */
    private int currentRate;
    /**
     * Null means decoded PCM is already at the target rate and bypasses the internal buffers.
     */
    private Resampler resampler;

    /**
     * The target rate is the requested rate divided by the current speed, so at speed 2 a 44100 Hz
     * request gives 22050. Fewer samples then play at 44100 and the audio sounds twice as fast. A
     * new resampler is built only when inputBuffer holds no pending bytes, so a rate change waits
     * until the old data is flushed. The internal buffer is 8192 bytes times the channel count,
     * for example 16384 for stereo.
     */
    private int getSampleRateForTime(long presentationTimeUs) {
        //If tempoStretcher is used, return without resample.
        if (tempoStretcher != null) return format.sampleRate;

        int rate = 0;
        float speed = speedController.getSpeed(presentationTimeUs);
        rate = (int) (format.sampleRate / speed);
        if (currentRate != rate && (inputBuffer == null || inputBuffer.position() == 0)) {
            if (sampleRate != rate) {
                int bytesPerFrame = channelCount;
                int internalBufferSize = 8 * 1024 * bytesPerFrame;
                resampler = new Resampler(sampleRate, rate, channelCount, internalBufferSize);
                inputBuffer = ByteBuffer.allocate(internalBufferSize);
                resampleBuffer = ByteBuffer.allocate(resampler.getOutputSize(internalBufferSize));
            } else {
                resampler = null;
            }
            currentRate = rate;
        }
        return rate;
    }

    //--------SpeedController--------

    /**
     * Seek this processor to output time.
     * If the processor is running, calling this function has no effect.
     *
     * @param presentationTimeUs The output time to seek to.
     */
    @Override
    public synchronized void seekTo(long presentationTimeUs) {
        // Sets the output time base that later timestamps and the stretcher's durationUs build on.
        if (running) return;

        //Adjust with output time.
        this.outputTimeUs = presentationTimeUs;
    }

    //--------Adjust timestamp--------
    private long outputTimeUs = 0;
    private long lastInputTimeUs = -1;

    /**
     * Moves outputTimeUs forward by the gap between successive input times. The first call only
     * records its time, and a time earlier than the last one leaves the output time unchanged.
     * With last 1000 and ts 1500, outputTimeUs grows by 500.
     */
    private synchronized long adjustTimestamp(long ts) {
        if (ts >= lastInputTimeUs) {
            if (lastInputTimeUs >= 0) {
                outputTimeUs += (ts - lastInputTimeUs);
            }

            lastInputTimeUs = ts;
        }
        return outputTimeUs;
    }

    //--------Adjust timestamp--------

    private final List<FrameBuffer> pool = new ArrayList<>(3);
    /**
     * Total PCM bytes sent to the encoder; output time follows from 16-bit samples as
     * bytes*1000000/(rate*channels*2), so 176400 bytes at 44100 Hz stereo equal 1000000 µs.
     */
    private long processedBytes = 0;

    /**
     * Limits the buffer to its valid region before reading.
     */
    private void processBuffer(FrameBuffer buffer) {
        ByteBuffer inBuf = buffer.buffer;
        inBuf.clear();
        inBuf.position(buffer.info.offset);
        inBuf.limit(buffer.info.offset + buffer.info.size);

        boolean endOfStream = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (endOfStream) {
            //Reset source buffer so that pending data still gets flushed
            if ((inputBuffer != null && inputBuffer.position() > 0 || pendingBuffer != null) && inBuf.remaining() <= 0) {
                inBuf.position(0);
                inBuf.limit(2 * channelCount);
            }
        }

        try {
            while (running && inBuf.remaining() > 0) {
                //Adjust output sample rate
                int inRemaining = 0;
                ByteBuffer sampleBuf = null;//source bytes

                int newRate = getSampleRateForTime(buffer.info.presentationTimeUs);
                if (resampler != null) {//Used internal buffer
                    // Resampling runs only on a rate change, when the fill call returns true, or
                    // at end of stream; otherwise the loop goes on filling inputBuffer.
                    if (newRate != currentRate || PcmConverter.fill(inBuf, inputBuffer) || endOfStream) {//We need adjust buffers
                        if (newRate != currentRate || endOfStream) {
                            // On a rate change or at end of stream, whatever inputBuffer holds is
                            // flipped and resampled even if partial.
                            if (inputBuffer.position() > 0) {
                                inputBuffer.flip();
                            } else {
                                continue;
                            }
                        }

                        ByteBuffer targetBuf = inputBuffer;
                        // The last argument is true on a rate change, or at end of stream once the
                        // input is used up.
                        resampler.resample(targetBuf, resampleBuffer, targetBuf.remaining(), newRate != currentRate || (endOfStream && inBuf.remaining() <= 0));
                        sampleBuf = resampleBuffer;
                        // Remaining input tells the output stage whether this is the final chunk
                        // of the stream.
                        inRemaining = inBuf.remaining();

                        sampleBuf = PcmConverter.convertChannels(sampleBuf, channelCount, format.channels);
                        // Emptied so the next input can fill it.
                        inputBuffer.clear();
                    } else {
                        continue;
                    }
                } else {
                    sampleBuf = PcmConverter.convertChannels(inBuf, channelCount, format.channels);
                }

                while (sampleBuf != null && running && sampleBuf.remaining() > 0) {
                    //Adjust target buffers
                    if (pendingBuffer == null) {
                        // May block until the encoder returns a pool buffer; a null result means
                        // the processor stopped.
                        pendingBuffer = takeFreeBuffer();
                    }
                    if (pendingBuffer != null) {
                        // A pool buffer is emitted when filled, or at the final chunk, where only
                        // its used part is flipped and sent.
                        if (PcmConverter.fill(sampleBuf, pendingBuffer.buffer) || (endOfStream && inRemaining <= 0)) {
                            if (endOfStream && inRemaining <= 0 && pendingBuffer.buffer.position() > 0) {//Try to write the rest data
                                pendingBuffer.buffer.flip();
                                pendingBuffer.info.size = pendingBuffer.buffer.remaining();
                            } else {
                                pendingBuffer.info.size = pendingBuffer.buffer.capacity();
                            }

                            if (format.volume != 1) {
                                PcmConverter.adjustVolume(pendingBuffer.buffer, pendingBuffer.buffer, format.volume, 0, pendingBuffer.buffer.remaining(), 16);
                            }

                            int fxSize = pendingBuffer.buffer.remaining();
                            if (effect != null) {
                                // The effect sees the current output time on the buffer it
                                // modifies in place.
                                pendingBuffer.info.presentationTimeUs = outputTimeUs;
                                pendingBuffer.timeUs = outputTimeUs;
                                fxSize = effect.process(pendingBuffer, pendingBuffer);
                                // A negative effect result keeps the buffer's data at half volume.
                                if (fxSize < 0) {
                                    fxSize = pendingBuffer.buffer.remaining();
                                    PcmConverter.adjustVolume(pendingBuffer.buffer, pendingBuffer.buffer, 0.5f, 0, pendingBuffer.buffer.remaining(), 16);
                                }
                            }

                            if (fxSize > 0) {
                                pendingBuffer.info.offset = 0;
                                pendingBuffer.info.size = fxSize;
                                // The first call records the byte-derived time before this buffer;
                                // the call after queueing advances outputTimeUs by its length. At
                                // 44100 Hz stereo, 4096 bytes add 23219 µs.
                                adjustTimestamp(processedBytes * 1000000 / (format.sampleRate * format.channels * 2L));
                                processedBytes += pendingBuffer.info.size;
                                pendingBuffer.info.set(pendingBuffer.info.offset, pendingBuffer.info.size, outputTimeUs, 0);
                                pendingBuffer.timeUs = outputTimeUs;
                                queueOutput(pendingBuffer);
                                outputTimeUs = adjustTimestamp(processedBytes * 1000000 / (format.sampleRate * format.channels * 2L));
                            }
                            pendingBuffer = null;
                        } else {
                            continue;
                        }
                    } else {
                        // No pool buffer means the processor stopped, so the input is dropped;
                        // finally still releases it.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input buffer is released whether processing finished, returned early or failed.
            buffer.release();
        }
    }

    /**
     * On the fallback path, the stream ends once outputTimeUs, still the time before this buffer,
     * reaches durationUs.
     */
    private void queueOutput(FrameBuffer buffer) {
        audioEncoder.writeFrame(buffer);
        if (tempoStretcher != null && outputTimeUs >= durationUs) {
            tempoStretcher.stop();
            sendEndOfStream();
        }
    }

    /**
     * A frame with no data is written as the encoder's end marker; the encoder's onStop then
     * triggers notifyEndOfStream.
     */
    private void sendEndOfStream() {
        if (audioEncoder != null) {
            audioEncoder.writeFrame(new FrameBuffer(null, 0L));
        }
    }

    /**
     * Partly filled pool buffer carried across processBuffer calls, so output buffers can span
     * several input chunks.
     */
    private FrameBuffer pendingBuffer;

    /**
     * Polls in 10 ms waits while running and the pool is empty; returns null once stopped or
     * interrupted.
     */
    private FrameBuffer takeFreeBuffer() {
        try {
            synchronized (pool) {
                while (running && pool.isEmpty()) pool.wait(10);
                if (!pool.isEmpty()) return pool.remove(0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private BufferCallback recycleCallback = new BufferCallback() {
        @Override
        public void onBufferReleased(FrameBuffer buffer, boolean error) {
            recycleBuffer(buffer);
        }
    };

    /**
     * Buffers returned after stop are dropped. Otherwise each is reset and put back, and waiters
     * in takeFreeBuffer are woken.
     */
    private void recycleBuffer(FrameBuffer buffer) {
        synchronized (pool) {
            if (!running) return;
            buffer.buffer.clear();
            buffer.info.flags = 0;
            buffer.info.size = 0;
            pool.add(buffer);
            pool.notifyAll();
        }
    }

    private DecodeEngine.Callback decoderCallback = new DecodeEngine.Callback() {
        @Override
        public void onError(DecodeEngine decoder, boolean decoderError, Exception cause) {
            notifyError(cause);
        }

        @Override
        public void onOutputFormatChanged(DecodeEngine decoder, boolean decoderError, MediaFormat newFormat) {
            // The decoder's real PCM rate and channels replace the requested ones for resampling
            // and channel conversion.
            applyFormat(newFormat);
        }

        @Override
        public void onFormatChanged(DecodeEngine decoder, boolean decoderError, MediaFormat newFormat) {

        }

        @Override
        public void onFrameDecoded(DecodeEngine decoder, boolean decoderError, FrameBuffer buffer) {
            processBuffer(buffer);
        }

        @Override
        public void onStopped(DecodeEngine decoder, boolean decoderError) {

        }

        @Override
        public void onStarted(DecodeEngine decoder, boolean decoderError) {
            notifyFrameAvailable();
        }

        @Override
        public void onEndOfStream(DecodeEngine decoder, boolean decoderError) {
            // Releases the decoder and writes the end marker; pending bytes are flushed only by
            // the end-of-stream flag on the last decoded frame.
            decoder.release();
            sendEndOfStream();
        }
    };

    private MediaEncoder.MediaEncoderCallback encoderCallback = new MediaEncoder.MediaEncoderCallback() {
        @Override
        public void onCancelled(MediaEncoder encoder, boolean encoderError) {

        }

        @Override
        public void onStop(MediaEncoder encoder, boolean encoderError) {
            // Encoder completion ends this processor, which also stops the remaining components.
            notifyEndOfStream();
        }

        @Override
        public void onError(MediaEncoder encoder, boolean encoderError, Exception cause) {
            notifyError(cause);
        }

        @Override
        public void onStarted(MediaEncoder encoder, boolean encoderError) {

        }

        @Override
        public int onFormatAdded(MediaEncoder encoder, boolean encoderError, MediaFormat newFormat) {
            notifyFormatReady(newFormat);
            return 0;
        }

        @Override
        public void onData(MediaEncoder encoder, boolean encoderError, FrameBuffer buffer) {
            // Samples the pipeline does not accept are released here so their buffers are not
            // held.
            if (!notifySampleReady(buffer)) {
                buffer.release();
            }
        }

        @Override
        public void onFormatChanged(MediaEncoder encoder, boolean encoderError, MediaFormat newFormat) {
            // Creates three direct pool buffers sized to the encoder's max input, or 2048 bytes
            // when the size is absent or not positive.
            int maxInputSize = 2048;
            if (newFormat != null && newFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxInputSize = newFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (maxInputSize <= 0) maxInputSize = 2048;
            }
            for (int i = 0; i < 3; i++) {
                FrameBuffer buffer = new FrameBuffer(recycleCallback, ByteBuffer.allocateDirect(maxInputSize), new MediaCodec.BufferInfo());
                pool.add(buffer);
            }
        }
    };

    private MediaExtractorWrapper.ExtractorListener extractorCallback = new MediaExtractorWrapper.ExtractorListener() {
        @Override
        public void onStarted(MediaExtractorWrapper extractor, boolean extractorError) {
            // The extractor's own format, stored by applyFormat, is announced as the output
            // format.
            notifyFrameAvailable();
            notifyFormatReady(outputFormat);
        }

        @Override
        public void onEndOfStream(MediaExtractorWrapper extractor, boolean extractorError) {
            notifyEndOfStream();
        }

        @Override
        public void onSampleReady(MediaExtractorWrapper extractor, boolean extractorError, FrameBuffer buffer) {
            // Passthrough samples keep their source spacing but are shifted onto the output time
            // base.
            buffer.timeUs = adjustTimestamp(buffer.timeUs);
            buffer.info.presentationTimeUs = buffer.timeUs;
            if (!notifySampleReady(buffer)) {
                buffer.release();
            }
        }
    };

    private AudioProcessor.Callback stretcherCallback = new AudioProcessor.Callback() {
        @Override
        public void onBuffer(FrameBuffer buffer) {
            processBuffer(buffer);
        }
    };

    @Override
    protected boolean isAudio() {
        // Marks this processor's output as audio to the base class.
        return true;
    }

    /**
     * rangeEndUs below zero means the end of the file. volume 1 leaves level unchanged, and 0 or
     * less forces the stretcher path. Null or empty speeds mean no speed change.
     */
    public static class Format {
        public int sampleRate;
        public int channels;
        public long rangeStartUs;
        public long rangeEndUs;
        public float volume;
        public List<SpeedRange> speeds;

        public Format(int sampleRate, int channels, long rangeStartUs, long rangeEndUs, float volume) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.rangeStartUs = rangeStartUs;
            this.rangeEndUs = rangeEndUs;
            this.volume = volume;
        }

        @Override
        public String toString() {
            return "AudioProcessFormat:" + hashCode() + " <sampleRate:" + sampleRate + " channels:" + channels + " range:" + rangeStartUs + "~" + rangeEndUs + " volume:" + volume + " speeds:" + speeds + ">";
        }
    }
}
