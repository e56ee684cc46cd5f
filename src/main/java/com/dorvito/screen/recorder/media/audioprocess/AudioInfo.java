/*
 * Mixes decoded music clips into 16-bit little-endian PCM frames of a video's audio. start opens
 * one ClipReader per clip. process then takes each frame's time span, asks every reader whose
 * timeline range overlaps it for that many samples, and adds them scaled by the clip's volume,
 * clamped to the 16-bit range. Each reader decodes its file on demand through MediaExtractor and
 * MediaCodec, converts the output to the mix's sample rate and channel count, and queues it. stop
 * releases all readers, and start calls it first.
 */
package com.dorvito.screen.recorder.media.audioprocess;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes music clips into the PCM of a video's audio track. Each clip is decoded on demand and
 * converted to the mix's sample rate and channel count; process() adds the clips that cover a
 * buffer's time span to it.
 */
public class AudioInfo {
    private static final String TAG = "AudioInfo";
    /**
     * The caller's clip list, walked again on every start.
     */
    private final List<AudioClip> clips;
    private final int sampleRate;
    private final int channelCount;
    /**
     * Only the readers that opened; rebuilt by each start.
     */
    private final List<ClipReader> readers = new ArrayList<>();

    public AudioInfo(List<AudioClip> clips, int sampleRate, int channelCount) {
        this.clips = clips;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Opens a decoder for every clip; false when none opens.
     */
    public boolean start() {
        // Releases the readers of an earlier start so their decoders are not left open.
        stop();
        for (AudioClip clip : clips) {
            ClipReader r = new ClipReader(clip);
            if (r.open()) {
                readers.add(r);
            } else {
                // A reader that failed part way may already hold an extractor or codec, so it is
                // closed.
                r.close();
            }
        }
        return !readers.isEmpty();
    }

    public void stop() {
        for (ClipReader r : readers) {
            r.close();
        }
        readers.clear();
    }

    /**
     * Mixes the clips playing during in's time span into out (they may be the same frame) and
     * returns the byte count of out, or -1 when no clip covers the span.
     */
    public int process(FrameBuffer in, FrameBuffer out) {
        // Read through a duplicate so in's position stays where it is.
        ByteBuffer src = in.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int bytes = src.remaining();
        int frameBytes = 2 * channelCount;
        long startUs = in.timeUs;
        // Example: 4096 bytes of stereo are 1024 frames, which at 44100 Hz span about 23,219
        // microseconds.
        long durationUs = bytes / frameBytes * 1000000L / sampleRate;
        short[] mix = new short[bytes / 2];
        for (int i = 0; i < mix.length; i++) {
            mix[i] = src.getShort();
        }
        boolean any = false;
        for (ClipReader r : readers) {
            Pair<Long, Long> tl = r.clip.timelineRange;
            // Skips clips whose timeline range ends at or before the frame or starts at or after
            // its end.
            if (tl == null || tl.second <= startUs || tl.first >= startUs + durationUs) {
                continue;
            }
            long fromUs = Math.max(tl.first, startUs);
            long toUs = Math.min(tl.second, startUs + durationUs);
            // Indexes are whole frames times channelCount, so a clip starts on a frame boundary in
            // the interleaved data. Example: a clip starting 10 ms into a 44100 Hz stereo frame
            // starts at index 441 * 2 = 882.
            int fromSample = (int) ((fromUs - startUs) * sampleRate / 1000000L) * channelCount;
            int toSample = Math.min(mix.length, (int) ((toUs - startUs) * sampleRate / 1000000L) * channelCount);
            // Time into the clip counts from its timeline start; the reader maps clip time 0 to
            // the source start.
            short[] clipPcm = r.read(fromUs - tl.first, toSample - fromSample);
            for (int i = 0; i < clipPcm.length && fromSample + i < toSample; i++) {
                // Summed in int and clamped, so loud overlaps saturate instead of wrapping around.
                int v = mix[fromSample + i] + Math.round(clipPcm[i] * r.clip.volume);
                mix[fromSample + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
            any = true;
        }
        // out is left untouched when nothing was mixed.
        if (!any) {
            return -1;
        }
        ByteBuffer dst = out.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Writes from out's current position through a duplicate, so out's own position does not
        // move. out needs room for bytes from there.
        dst.position(out.buffer.position());
        for (short s : mix) {
            dst.putShort(s);
        }
        // Same length as the input; mixing never changes the size.
        return bytes;
    }

    /**
     * Decodes one clip's file synchronously into a queue of PCM samples in the mix format.
     */
    private class ClipReader {
        final AudioClip clip;
        private MediaExtractor extractor;
        private MediaCodec codec;
        private int srcRate;
        private int srcChannels;
        private Resampler resampler;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Decoded samples in mix format not yet handed out; pendingPos is the next one.
         */
        private short[] pending = new short[0];
        private int pendingPos;
        /**
         * Clip time just after the last span read. A later request skips the gap; an earlier one
         * is served from where decoding stands.
         */
        private long nextClipTimeUs;
        /**
         * ended means the decoder emitted end of stream. inputEnded means end of stream was queued
         * to the decoder.
         */
        private boolean ended;
        private boolean inputEnded;

        ClipReader(AudioClip clip) {
            this.clip = clip;
        }

        /**
         * Picks the first audio track, configures a decoder for it and seeks to the source start.
         * Rate and channel count fall back to the mix's own when the format lacks them. Any
         * exception is logged and reported as false.
         */
        boolean open() {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(clip.path);
                MediaFormat format = null;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        format = f;
                        break;
                    }
                }
                if (format == null) {
                    return false;
                }
                srcRate = MediaFormatUtils.getInteger(format, MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                srcChannels = MediaFormatUtils.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                // A resampler exists only when the rates differ; channel conversion happens per
                // buffer in convert.
                if (srcRate != sampleRate) {
                    resampler = new Resampler(srcRate, sampleRate, srcChannels, 8192);
                }
                seekToStart();
                return true;
            } catch (Exception e) {
                Logger.w(TAG, "open " + clip, e);
                return false;
            }
        }

        private long sourceStart() {
            // A negative source start is treated as 0.
            return clip.sourceRange != null ? Math.max(clip.sourceRange.first, 0) : 0;
        }

        private void seekToStart() {
            // Seeks to the sync sample at or before the source start and flushes the decoder so no
            // pre-seek output remains. Clearing the queue and the end flags is what lets
            // decodeMore loop a clip.
            extractor.seekTo(sourceStart(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            pending = new short[0];
            pendingPos = 0;
            ended = false;
            inputEnded = false;
        }

        /**
         * count samples starting clipTimeUs after the clip's timeline start; silence where the
         * clip has ended.
         */
        short[] read(long clipTimeUs, int count) {
            // Only forward gaps are skipped. The gap in microseconds becomes whole frames times
            // channelCount of queued samples to drop.
            if (clipTimeUs > nextClipTimeUs) {
                skip((int) ((clipTimeUs - nextClipTimeUs) * sampleRate / 1000000L) * channelCount);
            }
            // Zero-filled, so samples after a non-looping clip ends stay silent.
            short[] out = new short[Math.max(count, 0)];
            int n = 0;
            while (n < out.length) {
                if (pendingPos >= pending.length && !decodeMore()) {
                    break;
                }
                int take = Math.min(out.length - n, pending.length - pendingPos);
                System.arraycopy(pending, pendingPos, out, n, take);
                pendingPos += take;
                n += take;
            }
            // The next expected time assumes the full count was delivered, even when decoding
            // stopped early.
            nextClipTimeUs = clipTimeUs + (long) count / channelCount * 1000000L / sampleRate;
            return out;
        }

        /**
         * Drops decoded samples, decoding more as needed; stops quietly at the clip's end.
         */
        private void skip(int samples) {
            while (samples > 0) {
                if (pendingPos >= pending.length && !decodeMore()) {
                    return;
                }
                int take = Math.min(samples, pending.length - pendingPos);
                pendingPos += take;
                samples -= take;
            }
        }

        /** Decodes the next chunk into pending; false at the end of a clip that does not loop. */
        private boolean decodeMore() {
            // Each try waits up to 10 ms for input and 10 ms for output, so 500 tries bound one
            // call to about 10 seconds.
            for (int tries = 0; tries < 500; tries++) {
                if (ended) {
                    if (!clip.loop) {
                        return false;
                    }
                    // A looping clip restarts at its source start and keeps decoding within the
                    // same call.
                    seekToStart();
                }
                // Once end of stream is queued, no more input is fed and the loop only drains
                // output.
                int in = inputEnded ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(in);
                    int size = extractor.readSampleData(buf, 0);
                    long t = extractor.getSampleTime();
                    // A sourceRange end of 0 or less means play to the file's end.
                    boolean past = clip.sourceRange != null && clip.sourceRange.second > 0 && t >= clip.sourceRange.second;
                    if (size < 0 || past) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    } else {
                        codec.queueInputBuffer(in, 0, size, t, 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    ByteBuffer data = codec.getOutputBuffer(out);
                    if (info.size > 0 && data != null) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        // convert replaces pending. decodeMore runs only once pending is used up,
                        // so no queued samples are lost.
                        convert(data);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if (eos) {
                        ended = true;
                    }
                    // Returns as soon as one buffer yields samples; empty buffers and format
                    // changes keep the loop going.
                    if (pendingPos < pending.length) {
                        return true;
                    }
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    // Decoder output may report a channel count other than the container's; later
                    // buffers are converted with it.
                    srcChannels = MediaFormatUtils.getInteger(f, MediaFormat.KEY_CHANNEL_COUNT, srcChannels);
                }
            }
            return false;
        }

        /**
         * Resamples first, in the source channel count, then converts channels. Example: 48000 Hz
         * mono into a 44100 Hz stereo mix becomes 44100 Hz mono, then each sample is doubled.
         */
        private void convert(ByteBuffer pcm) {
            ByteBuffer data = pcm.slice().order(ByteOrder.LITTLE_ENDIAN);
            if (resampler != null) {
                ByteBuffer resampled = ByteBuffer.allocate(resampler.getOutputSize(data.remaining()));
                resampler.resample(data, resampled, data.remaining(), false);
                data = resampled;
            }
            ByteBuffer mixFormat = PcmConverter.convertChannels(data, srcChannels, channelCount).order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[mixFormat.remaining() / 2];
            mixFormat.asShortBuffer().get(samples);
            pending = samples;
            pendingPos = 0;
        }

        /**
         * Errors from stopping the codec are ignored so the extractor is still released. Fields
         * are nulled so a second close does nothing.
         */
        void close() {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
            } catch (Exception ignored) {
            }
            if (extractor != null) {
                extractor.release();
            }
            codec = null;
            extractor = null;
        }
    }
}
