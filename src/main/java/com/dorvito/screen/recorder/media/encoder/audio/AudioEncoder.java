/*
 * Encodes captured audio to AAC (audio/mp4a-latm) at 128000 bits per second as a MediaEncoder.
 * When recording is enabled, prepare first prepares an AudioCapture and adopts the capture
 * source's actual sample rate and channel count, so the codec format matches the PCM it will
 * receive. It then configures and starts the encoder. Captured frames reach the inherited onFrame
 * on the capture thread. The MediaEncoder lifecycle hooks are forwarded to the capture object and
 * do nothing when no capture exists.
 */
package com.dorvito.screen.recorder.media.encoder.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.media.util.CodecWrapper;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;

import java.nio.ByteBuffer;

public class AudioEncoder extends MediaEncoder {

    /**
     * Defaults used when the constructor gets a non-positive value; they are replaced by the
     * source's values once capture is prepared.
     */
    private int sampleRate = 44100;
    private int channelCount = 1;

    private boolean recordFromMic = true;
    private AudioSource externalSource = null;

    private AudioCapture audioThread = null;
    /**
     * Called from the capture thread; it passes frames and errors into the inherited MediaEncoder
     * handling.
     */
    private AudioCapture.Callback callback = new AudioCapture.Callback() {
        @Override
        public void onFrameAvailable(AudioCapture audioThread, FrameBuffer buf) {
            onFrame(buf);
        }

        @Override
        public void onError(AudioCapture audioThread, Exception e) {
            onCaptureError(e);
        }
    };

    public AudioEncoder(int sampleRate, int channelCount, boolean recordFromMic) {
        if (sampleRate > 0) this.sampleRate = sampleRate;
        if (channelCount > 0) this.channelCount = channelCount;
        this.recordFromMic = recordFromMic;
    }

    /**
     * An external source always turns capture on. Its sample rate and channel count are learned in
     * prepare rather than passed in here.
     */
    public AudioEncoder(AudioSource source) {
        this.externalSource = source;
        this.recordFromMic = true;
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
    public boolean prepare() {
        Logger.d("MediaAudioEncoder", "prepare:");
        stopRequested = false;
        started = false;

        try {
            // Without recording, no capture is created, so this class feeds the encoder no frames.
            if (recordFromMic) {
                if (!startAudioThread()) {
                    Logger.w("MediaAudioEncoder", "Prepare AudioRecorder failed");
                    return false;
                }
            }
            // prepare codec
            MediaCodecInfo audioCodecInfo = MediaTrackUtil.selectCodecInfo("audio/mp4a-latm", true);
            if (audioCodecInfo == null) {
                Logger.w("MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
                return false;
            }
            Logger.d("MediaAudioEncoder", "selected codec: " + audioCodecInfo.getName());

            format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Any channel count other than one gets the stereo mask.
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            Logger.d("MediaAudioEncoder", "format: " + format);
            // The codec info looked up above is only checked for existence and logged; the encoder
            // itself is created from the MIME type.
            encoder = CodecWrapper.createByType("audio/mp4a-latm");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            Logger.d("MediaAudioEncoder", "prepare finishing");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("MediaAudioEncoder", "prepare error!");
        }

        return false;
    }

    private boolean startAudioThread() {
        // Any earlier capture is stopped before a new one replaces it.
        if (audioThread != null) audioThread.stop();

        if (externalSource != null) {
            audioThread = new AudioCapture(externalSource, callback);
        } else {
            audioThread = new AudioCapture(sampleRate, channelCount, callback);
        }
        if (audioThread.prepare()) {
            sampleRate = audioThread.getSampleRate();
            channelCount = audioThread.getChannelCount();
            return true;
        }
        return false;
    }

    @Override
    protected void setMaxInputSize(MediaFormat fmt) {
        if (audioThread != null && fmt != null) {
            // A missing KEY_MAX_INPUT_SIZE yields -1, which AudioCapture turns into its 2048-byte
            // default. The new size takes effect before the capture loop's next read.
            audioThread.setBufferSize(MediaFormatUtils.getInteger(fmt, MediaFormat.KEY_MAX_INPUT_SIZE, -1));
        }
    }

    @Override
    protected void startCapture() {
        if (audioThread != null) {
            audioThread.start();
        }
    }

    @Override
    protected void stopCapture() {
        if (audioThread != null) {
            audioThread.stop();
        }
    }

    @Override
    protected void pauseCapture() {
        if (audioThread != null) {
            audioThread.pause();
        }
    }

    @Override
    protected void resumeCapture() {
        if (audioThread != null) {
            audioThread.resume();
        }
    }

    @Override
    protected void enableRawCopy() {
        if (audioThread != null) {
            audioThread.enableRawCopy();
        }
    }

    @Override
    protected void disableRawCopy() {
        if (audioThread != null) {
            audioThread.disableRawCopy();
        }
    }

    @Override
    protected void onWriteBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        super.onWriteBuffer(index, buffer, bufferInfo);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // An external source is released here after the base release. A source made by the factory
        // is released by the capture loop when it ends.
        if (externalSource != null) {
            externalSource.release();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
