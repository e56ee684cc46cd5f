/*
 * Runs a live RTMP broadcast: LiveEncoder emits encoded audio and video samples, PacketSender
 * turns them into FLV tags, and those tags are queued on RtmpPublisher once the first video key
 * frame has passed. Encoder callbacks register each track and fill stream metadata before RTMP is
 * started, while RTMP callbacks recycle sent frames, adjust frame rate and bitrate from bandwidth
 * reports, and turn disconnects into a backoff reconnect loop. A handler on the main looper runs
 * the reconnect timer and the bad-network reports, sharing the publishing, reconnecting and
 * reconnectCount flags with both callback sets. setConfig has to be called before start, because
 * track setup and bandwidth handling read liveConfig.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv.FlvTag;
import com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv.PacketSender;
import com.dorvito.screen.recorder.main.recorder.permission.AudioRecordPermission;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxEventKeys;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxPreferences;
import com.dorvito.screen.recorder.media.encoder.MediaEncoder;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.nio.ByteBuffer;

public class LivePublisher {

    private static final String TAG = "LivePublish";
    private RtmpPublisher rtmp;
    private LiveEncoder encoder;
    private PacketSender muxer;
    /**
     * Session given to start and passed to rtmp.setUrl.
     */
    private com.c.a.a.d_2 session;
    private EncoderConfig liveConfig;
    private PublishListener listener;
    private Handler handler;
    /**
     * Reconnect attempts in the current run. The RECONNECT message increments it, onReconnected
     * and stop reset it, and reconnect and handleConnectError stop retrying once it reaches 9.
     */
    private int reconnectCount;

    //first media package wait first frame to sync audio and video.
    private boolean waitingFirstFrame = true;
    /**
     * True while a RECONNECT message is pending, so further disconnect errors in that window don't
     * schedule extra retries.
     */
    private boolean reconnecting = false;
    /**
     * Wall-clock start of the current reconnect run; onReconnected subtracts it from the current
     * time to report how long the outage lasted.
     */
    private long reconnectStartTime = 0;
    /**
     * Cleared by the first onConnected, so only that connection reports listener.onStarted.
     */
    private boolean awaitingConnect = true;
    /**
     * Cleared by the first encoder error; its negation is passed as the fatal flag of
     * listener.onError.
     */
    private boolean healthy = true;
    /**
     * Video bitrate in effect. It starts at bitrates.initial in setConfig, onBandwidthUpdate moves
     * it among max, initial and min, and resume applies it again.
     */
    private int currentBitrate;
    /**
     * Written by updateStats on the encoder's data path and read by onBandwidthUpdate on the RTMP
     * path; both stay 0 until the first 48-frame window completes.
     */
    private double encodeFps;
    private double encodeBps;
    /**
     * Stream metadata that configureFormat fills from each track's format and sendPacket hands to
     * rtmp.setMetadata.
     */
    com.c.a.a.b_2.a_2 frameParams = new com.c.a.a.b_2.a_2();
    private SendTimeListener sendTimeListener;

    /**
     * Guards start against double entry and lets every handler and callback path ignore events
     * that arrive after a stop.
     */
    private boolean publishing = false;

    static void log(final String text) {
        logInternal(text);
    }

    /**
     * Posts CHECK_BAD_NETWORK after delay ms. Once it fires it reposts itself every 10 s while
     * publishing, until resetNetworkCheck clears the queue.
     */
    private void postBadNetworkCheck(long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(NetworkCheckHandler.CHECK_BAD_NETWORK), delay);
    }

    private void resetNetworkCheck() {
        // Removes every pending message, including a queued RECONNECT and the repeating
        // bad-network check, before posting RESET so that a BAD report is followed by GOOD.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessage(handler.obtainMessage(NetworkCheckHandler.RESET_NETWORK_NORMAL));
    }

    /**
     * Wires the chain encoder → muxer → rtmp: encoder samples go to the muxer, and the muxer's
     * listener receives each FLV tag it builds.
     */
    public LivePublisher() {
        encoder = new LiveEncoder(encoderCallback);
        rtmp = new RtmpPublisher();
        muxer = new PacketSender(new PacketSender.Listener() {
            @Override
            public void onPacket(FlvTag flvTag) {
                // Video tags are dropped until the first key frame so the stream starts decodable.
                // Non-video tags pass meanwhile and leave the flag set.
                if (waitingFirstFrame && flvTag.isVideo()) {
                    if (!flvTag.isKeyFrame()) {
                        return;
                    }
                    waitingFirstFrame = false;
                }
                // Only tags that pass the key-frame gate reach the RTMP send queue.
                rtmp.enqueue(flvTag);
            }
        });
        // Bound to the main looper, so reconnect and network-check messages run on the UI thread
        // whatever thread posted them.
        handler = new NetworkCheckHandler();
    }

    /**
     * Runs on the "Live Publisher" thread. It releases earlier encoder state, then either reports
     * the whitebox test error, reports a prepare failure, or starts encoding. Both error paths
     * release the audio record permission and pass !healthy as the fatal flag.
     */
    private void startEncoding(Context context) {
        logInternal("start encode.");
        encoder.release();
        if (WhiteboxPreferences.isEnabled(context, WhiteboxEventKeys.encodeErrorEvent)) {
            AudioRecordPermission.release();
            if (listener != null) {
                listener.onError(this, !healthy, null,
                        new RuntimeException("Whitebox test create exception" + WhiteboxEventKeys.encodeErrorEvent));
            }
            return;
        }

        if (!encoder.prepare(context)) {
            logInternal("live encoder prepared failed");
            AudioRecordPermission.release();
            if (listener != null) {
                listener.onError(this, !healthy, null,
                        new RuntimeException("Prepare LiveEncoder failed!"));
            }
            return;
        }
        // From here, output arrives through encoderCallback.onTrackAdded and onData.
        encoder.startEncoding();
    }

    public void setAudioMuted(boolean audioMuted) {
        encoder.setAudioEnabled(audioMuted);
    }

    /**
     * Does nothing while already publishing. It binds RTMP to the session and callback on the
     * caller's thread, then prepares the encoder on a new thread. That thread checks publishing
     * again, so a stop issued before it runs skips encoding.
     */
    public void start(com.c.a.a.d_2 rtmpSession) {
        if (publishing) {
            return;
        }
        publishing = true;
        final Context context = DuRecorderApplication.getAppContext();
        session = rtmpSession;
        // RTMP is not started here; sendPacket starts it after the tracks have been added and the
        // muxer reports started.
        rtmp.setUrl(session);
        rtmp.setEventListener(rtmpCallback);
        new Thread(() -> {
            if (!publishing) {
                return;
            }
            startEncoding(context);
        }, "Live Publisher").start();
    }

    /**
     * Backoff in ms, 2^(count+1) × 1000: count 0 → 2000, 1 → 4000, 2 → 8000, and any count from 3
     * up stays at 8000.
     */
    private long reconnectDelay(int reconnectCount) {
        if (reconnectCount < 3) {
            return (long) Math.pow(2, reconnectCount + 1) * 1000;
        }
        return 2 * 2 * 2 * 1000;
    }

    /**
     * Returns early when not publishing, when a retry is already pending, or after 9 attempts. The
     * first attempt of a run records the start time and arms a bad-network report 30 s later. It
     * then stops RTMP, resets the muxer and re-arms the key-frame gate, so the new connection
     * starts on a key frame.
     */
    private void reconnect() {
        logInternal("reconnect,publishing:" + publishing + ", waiting for reconnect:" + reconnecting + ",reconnect nums:" + reconnectCount);
        if (!publishing || reconnecting || reconnectCount >= 9) {
            return;
        }
        if (reconnectCount == 0) {
            reconnectStartTime = System.currentTimeMillis();
            postBadNetworkCheck(30 * 1000L);
        }
        rtmp.stop();
        muxer.reset();
        waitingFirstFrame = true;
        reconnecting = true;
        if (listener != null) {
            listener.onReconnecting();
        }
        // The count is incremented only when the RECONNECT message is handled, so successive waits
        // go 2 s, 4 s, 8 s, 8 s, and so on.
        scheduleReconnect(reconnectCount);
    }

    private void scheduleReconnect(int reconnectCount) {
        final long interval = reconnectDelay(reconnectCount);
        logInternal("reconnect interval:" + interval);
        handler.sendMessageDelayed(handler.obtainMessage(NetworkCheckHandler.RECONNECT), interval);
    }

    /**
     * Teardown for terminal errors. It cancels the encoder rather than releasing it and leaves the
     * reconnect counters and pending messages as they are; the handler's publishing checks make
     * those messages do nothing.
     */
    private void stopInternal() {
        logInternal("publishing:" + publishing + ",waiting for reconnect:" + reconnecting);
        if (!publishing) {
            return;
        }
        encoder.cancel();
        rtmp.stop();
        muxer.reset();
        waitingFirstFrame = true;
        publishing = false;
    }

    /**
     * Full teardown that runs even when not publishing. It drops a pending RECONNECT and resets
     * the retry state so a later start begins fresh. A queued CHECK_BAD_NETWORK stays in the queue
     * but stops at its publishing check without reposting.
     */
    public void stop() {
        encoder.release();
        rtmp.stop();
        muxer.reset();
        waitingFirstFrame = true;
        publishing = false;
        handler.removeMessages(NetworkCheckHandler.RECONNECT);
        reconnecting = false;
        reconnectCount = 0;
    }

    public void pause() {
        if (publishing) {
            encoder.pause();
        }
    }

    public void resume() {
        if (publishing) {
            // Applies the adapted bitrate again before resuming.
            encoder.setVideoBitrate(currentBitrate);
            encoder.resume();
        }
    }

    public void setConfig(EncoderConfig config) {
        liveConfig = config;
        // Bitrate adaptation starts from the initial value; resolution and frame rate are read
        // later by configureFormat.
        currentBitrate = config.bitrates.initial;
        encoder.setConfig(config);
    }

    /**
     * Fills frameParams from a track's format. Video values come from liveConfig. Audio channel
     * count, sample rate and bit rate come from the format, and a fixed fallback is used whenever
     * reading a key throws.
     */
    private void configureFormat(MediaFormat mediaFormat) {
        if (mediaFormat == null) {
            return;
        }
        String type = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (type.startsWith("video")) {
            com.c.a.a.b_2.a_2 rtmpPacketParams = frameParams;
            rtmpPacketParams.a = 0;
            rtmpPacketParams.b = 0;
            rtmpPacketParams.c = liveConfig.resolution.width;
            rtmpPacketParams.d = liveConfig.resolution.height;
            rtmpPacketParams.e = 7;
            rtmpPacketParams.f = liveConfig.bitrates.initial;
            rtmpPacketParams.g = liveConfig.frameRate.frameRate;
        } else {
            com.c.a.a.b_2.a_2 rtmpPacketParams = frameParams;
            rtmpPacketParams.h = 10;
            try {
                rtmpPacketParams.l = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {
                rtmpPacketParams.l = 2;
            }
            try {
                rtmpPacketParams.j = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
                rtmpPacketParams.j = 44100;
            }
            rtmpPacketParams.k = 16;
            try {
                rtmpPacketParams.i = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            } catch (Exception e) {
                // Fallback is sample rate × 16 × channels; when the other two reads also fell
                // back, that is 44100 × 16 × 2 = 1,411,200.
                rtmpPacketParams.i = rtmpPacketParams.j * rtmpPacketParams.k * rtmpPacketParams.l;
            }

            if (rtmpPacketParams.l == 2) {
                rtmpPacketParams.m = true;
            }
        }
    }

    /**
     * Called after each track is added; RTMP starts with the metadata gathered so far once
     * muxer.isStarted() is true.
     */
    private void sendPacket() {
        if (muxer.isStarted()) {
            rtmp.setMetadata(frameParams);
            rtmp.start();
        }
    }

    /**
     * Tracks can only be added before the muxer starts; a later call throws IllegalStateException.
     */
    private synchronized void addTrack(MediaFormat mediaFormat) {
        if (muxer.isStarted()) {
            throw new IllegalStateException("FlvMuxer has started.");
        }
        final String type = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (type.startsWith("video")) {
            muxer.addVideoTrack(mediaFormat);
            logInternal("trackIx=[VideoFlvTrack],format=" + mediaFormat);
        } else {
            muxer.addAudioTrack(mediaFormat);
            logInternal("trackIx=[AudioFlvTrack],format=" + mediaFormat);
        }
    }


    /**
     * onData forwards samples only while RTMP is running, so samples produced during a reconnect
     * gap are dropped rather than queued.
     */
    private LiveEncoder.Listener encoderCallback = new LiveEncoder.Listener() {
        // Byte count, frame count and start time of the current 48-frame measurement window.
        private int byteCount = 0;
        private int frameCount = 0;
        private long startTimeMs = 0;

        @Override
        public void onStarted() {
            if (listener != null) {
                listener.onEncoderStarted(LivePublisher.this);
            }
        }

        @Override
        public void onCancelled() {
            final String errMsg = "Exception,cancel to publish.";
            log(errMsg);
        }

        @Override
        public void onStoppedAt(long streamPosition) {
            if (listener != null) {
                // Reports the final stream position, with a frame count of 0.
                listener.onFrameSent(LivePublisher.this, 0, streamPosition);
            }
        }

        @Override
        public void onProgress(long streamPositionMs, boolean isFirstVideoFrame) {
            // The first video frame's position is not reported to the send-time listener.
            if (sendTimeListener != null && !isFirstVideoFrame) {
                sendTimeListener.onSendTime(streamPositionMs);
            }
        }

        @Override
        public void onError(Exception error) {
            // healthy is cleared before the listener call, so every error reported from here is
            // passed as fatal.
            if (healthy) {
                healthy = false;
            }
            if (listener != null) {
                listener.onError(LivePublisher.this, !healthy, null, error);
            }
        }

        @Override
        public void onData(boolean isAudio, ByteBuffer data, MediaCodec.BufferInfo bi) {
            if (rtmp.isRunning()) {
                if (isAudio) {
                    muxer.writeAudioSample(data, bi);
                } else {
                    muxer.writeVideoSample(data, bi);
                    // Only video samples feed the fps and bps statistics.
                    updateStats(bi.size);
                }
            }
        }

        // Measures encoded frame rate and bit rate every 48 frames.
        private void updateStats(int bytesSent) {
            byteCount += bytesSent;
            // The first frame of a window only stamps the start time, though its bytes still
            // count.
            if (frameCount == 0) {
                startTimeMs = System.nanoTime() / 1000000;
                ++frameCount;
            } else {
                ++frameCount;
                if (frameCount >= 48) {
                    long nowMs = System.nanoTime() / 1000000;
                    long elapsedMs = nowMs - startTimeMs;
                    // Example: 48 frames and 240,000 bytes over 1600 ms give 1000 × 48 / 1600 = 30
                    // fps and 240000 × 8 × 1000 / 1600 = 1,200,000 bps.
                    encodeFps = 1000 * frameCount / (double) elapsedMs;
                    encodeBps = byteCount * 8.0 * 1000.0 / (double) elapsedMs;
                    frameCount = 0;
                    byteCount = 0;
                }
            }
        }

        @Override
        public int onTrackAdded(MediaEncoder live, boolean isVideo, MediaFormat mediaFormat) {
            // The order matters: the track is registered while the muxer is still unstarted, its
            // format then fills the metadata, and sendPacket may then start RTMP.
            addTrack(mediaFormat);
            configureFormat(mediaFormat);
            sendPacket();
            return 0;
        }
    };

    /**
     * The streak counters below persist across bandwidth reports, and the thresholds at the end of
     * onBandwidthUpdate act on them.
     */
    private RtmpPublisher.SenderListener rtmpCallback = new RtmpPublisher.SenderListener() {
        private double transferBps;
        private double transferFps;
        private int badNetworkCount = 0;
        private int bitrateRecoverCount = 0;
        private int bitrateReduceCount = 0;
        private int fpsReduceCount = 0;

        @Override
        public void onConnected() {
            log("rtmp connected.");
            // Later connections, such as a successful reconnect, skip onStarted.
            if (awaitingConnect) {
                if (listener != null) {
                    listener.onStarted();
                }
            }
            awaitingConnect = false;
        }

        @Override
        public void onStreamCreateFailed(String cause) {
            Logger.log(TAG, "create stream failed:" + cause);
            final String errMsg = "connect_failed";
            if (listener != null) {
                // Reports the publish as finished without success, but publishing stays true and
                // nothing is torn down here.
                listener.onFinished(LivePublisher.this, false, errMsg, null);
            }
        }

        @Override
        public void onServerConnecting() {
            log("server connecting.");
        }

        @Override
        public void onFpsUpdate(double fps) {
            transferFps = fps;
        }

        @Override
        public void onPacketSent(FlvTag packet) {
            if (muxer == null) {
                return;
            }
            // After sending, the frame buffer goes back to the muxer pool that matches its track.
            if (packet.isVideo()) {
                muxer.recycleVideoFrame(packet.frame);
            } else {
                muxer.recycleAudioFrame(packet.frame);
            }
        }

        @Override
        public void onReconnected() {
            // Only after a retry run: it reports how long the outage lasted, clears pending
            // messages, and lets a prior BAD quality report turn back to GOOD.
            if (reconnectCount > 0) {
                long publishDuration = System.currentTimeMillis() - reconnectStartTime;
                reconnectStartTime = 0;
                resetNetworkCheck();
                reconnectCount = 0;
                if (listener != null) {
                    listener.onPublishDuration(publishDuration);
                }
            }
            if (listener != null) {
                listener.onReconnected();
            }
        }

        @Override
        public void onRttUpdate(double rttMs) {

        }

        // On each report it compares the encoder's output rate with the measured transfer rate and
        // updates the streak counters. When the encoder is below bitrates.min, the reduce and
        // recover streaks reset. A transfer at or above the encode rate builds recovery. A gap
        // above half of (max − min) counts as congestion, and a smaller gap builds recovery. In
        // each case, a transfer below 25 fps while the encoder runs above 25 fps builds the
        // frame-rate reduction streak.
        @Override
        public void onBandwidthUpdate(double bps) {
            transferBps = bps;

            if (encodeBps < liveConfig.bitrates.min) {
                LiveLog.debug(TAG,"encoding bps < min bps!!! encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                if (encodeFps < 25) {
                    LiveLog.debug(TAG, "is still image??? ");
                }
                bitrateRecoverCount = 0;
                bitrateReduceCount = 0;
                fpsReduceCount = 0;
            } else {
                double bpsDifference = encodeBps - transferBps;
                if (bpsDifference <= 0) {
                    badNetworkCount = 0;
                    LiveLog.debug(TAG,"net transfer quickly!!! \n encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                    if (transferFps < 25) {
                        if (encodeFps > 25) {
                            fpsReduceCount++;
                        } else {
                            fpsReduceCount = 0;
                        }
                    } else {
                        fpsReduceCount = 0;
                        bitrateRecoverCount++;
                    }
                    bitrateReduceCount = 0;
                } else if (bpsDifference > (liveConfig.bitrates.max - liveConfig.bitrates.min) / 2.0F) {
                    LiveLog.debug(TAG,"bps differ = " + bpsDifference / 1024 + "Kbps,\n encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                    bitrateRecoverCount = 0;
                    if (transferFps < 25) {
                        if (encodeFps < 25) {
                            bitrateReduceCount ++;
                            fpsReduceCount = 0;
                        } else {
                            fpsReduceCount++;
                            bitrateReduceCount = 0;
                        }
                    } else {
                        fpsReduceCount = 0;
                        bitrateReduceCount = 0;
                        LiveLog.debug(TAG, "fps is normal, but transfer bps is abnormal.");
                    }
                    badNetworkCount ++;
                } else {
                    badNetworkCount = 0;
                    //bitrate recovery.
                    LiveLog.info(TAG, "net transfer bps equivalence, " + encodeFps + ",transfer fps:" + transferFps);
                    if (transferFps < 25) {
                        if (encodeFps < 25) {
                            bitrateRecoverCount ++;
                            fpsReduceCount = 0;
                        } else {
                            fpsReduceCount++;
                            bitrateRecoverCount = 0;
                        }
                    } else {
                        bitrateRecoverCount ++;
                        fpsReduceCount = 0;
                        LiveLog.info(TAG, "net transfer stability...");
                    }
                    bitrateReduceCount = 0;
                }
            }

            // The fourth qualifying report in a row caps the encoder at 25 fps.
            if (fpsReduceCount > 3) {
                LiveLog.debug(TAG, "reduce fps:25");
                encoder.setVideoFrameRate(25);
                fpsReduceCount = 0;
            }

            // Steps down one level: above max goes to max, above initial goes to initial,
            // otherwise min. With initial 2,000,000 and min 1,000,000, a current 2,000,000 drops
            // straight to 1,000,000.
            if (bitrateReduceCount > 3) {
                LiveLog.debug(TAG, "reduce bps:" + currentBitrate);
                int srcBitrate = currentBitrate;
                if (currentBitrate > liveConfig.bitrates.max) {
                    currentBitrate = liveConfig.bitrates.max;
                } else if (currentBitrate > liveConfig.bitrates.initial) {
                    currentBitrate = liveConfig.bitrates.initial;
                } else {
                    currentBitrate = liveConfig.bitrates.min;
                }
                encoder.setVideoBitrate(currentBitrate);
                bitrateReduceCount = 0;
            }

            // After six recovery reports it restores the configured frame rate and raises the
            // bitrate to at least initial, e.g. 1,000,000 → 2,000,000.
            if (bitrateRecoverCount > 5) {
                LiveLog.info(TAG, "reset bitrate.");
                encoder.setVideoFrameRate(liveConfig.frameRate.frameRate);
                int srcBitrate = currentBitrate;
                if (currentBitrate > liveConfig.bitrates.max) {
                    currentBitrate = liveConfig.bitrates.max;
                }
                currentBitrate = Math.max(currentBitrate, liveConfig.bitrates.initial);
                encoder.setVideoBitrate(currentBitrate);
                bitrateRecoverCount = 0;
            }

            // The count is not reset here, so the toast repeats on each later report until a
            // non-congested report clears it.
            if (badNetworkCount > 6) {
                ThreadUtils.runOnUiThread(() -> {
                    ToastUtils.show(R.string.durec_network_status_poor);
                });
            }
        }

        @Override
        public void onStreamStopped() {
            log("server stopped.");
        }

        @Override
        public void onFramesSent() {

        }

        @Override
        public void onDisconnected() {
            log("rtmp disconnected, when publishing is : " + publishing);
            // Disconnects after a stop are ignored.
            if (publishing) {
                handleConnectError(new Exception("server disconnected."));
            }
        }

        @Override
        public void onError(Exception error) {
            if (publishing) {
                handleConnectError(error);
            }
        }

        // Server messages end the publish immediately, with no reconnect attempt.
        @Override
        public void onServerMessage(String reason) {
            final String cause = "interrupt_by_server";
            notifyError(new Exception(reason), cause);
        }
    };

    private static void logInternal(final String text) {
        Logger.log("LivePublish", "====================" + text);
    }

    public void setListener(PublishListener listener) {
        this.listener = listener;
    }

    /**
     * After 9 attempts it ends the publish as reconnect_failed; otherwise it starts or continues a
     * reconnect run.
     */
    private void handleConnectError(Exception e) {
        LiveLog.info(TAG, "handle connect exception, reconnect nums:" + reconnectCount);
        if (reconnectCount >= 9) {
            final String errMsg = "reconnect_failed";
            notifyError(e, errMsg);
            return;
        }
        reconnect();
    }

    /**
     * Terminal path. The publishing guard makes stopInternal and onFinished run once, even when
     * several errors arrive.
     */
    private void notifyError(Exception e, String cause) {
        if (!publishing) {
            return;
        }
        stopInternal();
        if (listener == null) {
            return;
        }
        listener.onFinished(this, true, cause, e);
    }

    public interface PublishListener {
        void onStarted();

        void onPublishDuration(long duration);

        void onEncoderStarted(LivePublisher publisher);

        void onFrameSent(LivePublisher publisher, int count, long streamPos);

        void onError(LivePublisher publisher, boolean fatal, String reason, Exception e);

        void onNetworkQuality(NetworkQuality quality, String reason);

        void onReconnecting();

        void onFinished(LivePublisher publisher, boolean success, String reason, Exception e);

        void onReconnected();

        void onReconnectAttempt();
    }

    public interface SendTimeListener {
        void onSendTime(long streamPos);
    }

    /**
     * Every case checks publishing first, so messages still queued after a stop do nothing.
     */
    private class NetworkCheckHandler extends Handler {
        private static final int RESET_NETWORK_NORMAL = 0xFE;
        private static final int RECONNECT = 0xFD;
        private static final int CHECK_BAD_NETWORK = 0xFF;
        private static final int BAD_NETWORK_CHECK_DELAY = 10 * 1000;
        /**
         * Makes sure GOOD is reported only after a BAD.
         */
        private boolean badNetwork = false;

        NetworkCheckHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_BAD_NETWORK:
                    if (!publishing) {
                        break;
                    }
                    badNetwork = true;
                    if (listener != null) {
                        listener.onNetworkQuality(NetworkQuality.BAD, null);
                    }
                    // Repeats the BAD report every 10 s while publishing, until resetNetworkCheck
                    // removes the message.
                    sendEmptyMessageDelayed(msg.what, BAD_NETWORK_CHECK_DELAY);
                    break;
                case RESET_NETWORK_NORMAL:
                    if (!publishing) {
                        break;
                    }
                    if (listener == null || !badNetwork) {
                        break;
                    }
                    badNetwork = false;
                    listener.onNetworkQuality(NetworkQuality.GOOD, null);
                    break;
                case RECONNECT:
                    if (!publishing) {
                        break;
                    }
                    // Restarts RTMP, counts the attempt, and clears reconnecting so the next
                    // failure can schedule another retry with a longer delay.
                    rtmp.start();
                    reconnectCount++;
                    reconnecting = false;
                    if (listener != null) {
                        listener.onReconnectAttempt();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static class LogControl {
        private static boolean logEnabled;
        private static com.c.a.a.b.g logWriter;

        public static boolean isEnabled() {
            return logEnabled;
        }

        public static void setEnabled(boolean enabled) {
            // The writer is closed only on a switch from enabled to disabled.
            if (logEnabled && !enabled) {
                closeWriter();
            }
            logEnabled = enabled;
        }

        public static void closeWriter() {
            if (logWriter != null) {
                logWriter.c();
                logWriter = null;
            }
        }
    }
}
