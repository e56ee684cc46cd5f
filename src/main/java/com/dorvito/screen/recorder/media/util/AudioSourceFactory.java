/*
 * Opens 16-bit PCM capture through AudioRecord and returns it as an AudioSource that is already
 * recording. create makes one attempt at a single rate and channel count and returns null instead
 * of throwing on any refusal. createFirstAvailable walks lists of candidates through create until
 * one opens. RecordSource wraps the AudioRecord, moves the caller's buffer position on each read,
 * and stops then releases the record.
 */
package com.dorvito.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

/**
 * Opens AudioRecord-backed sources.
 */
public class AudioSourceFactory {
    private static final String TAG = "AudioSourceFactory";

    /**
     * Opens the microphone (or the default source when fromMic is false) at the given rate and
     * channel count, with at least bufferSize bytes of buffer and recording started. Null when
     * the device refuses.
     */
    public static AudioSource create(int sampleRate, int channelCount, int bufferSize, boolean fromMic) {
        int source = fromMic ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.DEFAULT;
        // Any channel count other than 2 opens as mono, and the source then reports 1 channel to
        // match, so asking for 6 yields a mono source.
        int channelMask = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        AudioRecord record = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // A zero or negative minimum means the platform rejects this rate and mask, so no
            // AudioRecord is built.
            if (minSize <= 0) {
                return null;
            }
            // The buffer is twice the larger of the platform minimum and the request: a minimum of
            // 3584 with a request of 4096 gives 8192 bytes.
            record = new AudioRecord(source, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, bufferSize) * 2);
            // A record that failed to initialize still holds native resources, so it is released
            // before giving up.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            record.startRecording();
            return new RecordSource(record, source, sampleRate, channelCount == 2 ? 2 : 1);
        } catch (Exception e) {
            Logger.w(TAG, "create " + sampleRate + "/" + channelCount + " failed", e);
            // record is non-null only when construction succeeded, so this also covers a
            // startRecording that throws.
            if (record != null) {
                record.release();
            }
            return null;
        }
    }

    /**
     * Tries each rate with each channel count in order and returns the first source that opens.
     */
    public static AudioSource createFirstAvailable(int[] sampleRates, int[] channelCounts, int bufferSize, boolean fromMic) {
        // Rates are the outer loop, so every channel count is tried at an earlier rate first:
        // rates {48000, 44100} with counts {2, 1} try 48000/2, 48000/1, 44100/2, then 44100/1.
        // Empty arrays give null.
        for (int rate : sampleRates) {
            for (int channels : channelCounts) {
                AudioSource s = create(rate, channels, bufferSize, fromMic);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    private static class RecordSource implements AudioSource {
        private final AudioRecord record;
        private final int type;
        private final int sampleRate;
        private final int channelCount;

        RecordSource(AudioRecord record, int type, int sampleRate, int channelCount) {
            this.record = record;
            this.type = type;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public int getSampleRate() {
            return sampleRate;
        }

        @Override
        public int getChannelCount() {
            return channelCount;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int read(ByteBuffer buffer, int size) {
            int n = record.read(buffer, size);
            // Only a positive count moves the position, so the next read appends after it; zero
            // and negative error codes leave the position alone and are passed back unchanged.
            if (n > 0) {
                buffer.position(buffer.position() + n);
            }
            return n;
        }

        @Override
        public void release() {
            try {
                // stop throws IllegalStateException when the record is not recording; it is
                // swallowed so release still runs.
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
        }
    }
}
