/*
 * Sends queued FLV tags to an RTMP client on a dedicated sender thread. enqueue adds tags to an
 * FlvTagQueue. The sender thread starts only when the client's b(String) callback reports the
 * stream ready, then drains the queue, sends sequence headers and holds back other frames until
 * their header has gone out. Timestamps are rebased on the first key frame. start hands the url to
 * the client on a new thread. stop interrupts the sender, disconnects, clears the queue and
 * reports repeated-timestamp counts. The other client callbacks are forwarded to a SenderListener,
 * and the sender sleeps on lock until the queue changes or 500 ms pass.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import com.c.a.a.c_2;
import com.c.a.a.d_2;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv.FlvTag;

import java.io.IOException;
import java.util.Locale;

public class RtmpPublisher {
    private d_2 url;
    private FlvTag videoHeader;
    private FlvTag audioHeader;
    /**
     * Media frames of a kind are sent only after that kind's sequence header has been dispatched.
     * connect and disconnect clear both flags so a new session starts with headers.
     */
    private boolean videoHeaderSent = false;
    private boolean audioHeaderSent = false;
    private final Object lock = new Object();
    /**
     * Set true only by the client's b(String) callback and cleared by disconnect or a
     * stream-create failure. sendFrame sends nothing while it is false.
     */
    private boolean connected = false;
    private boolean running = false;
    private Thread senderThread;
    private com.c.a.a.b.b_2 rtmpClient;
    private SenderListener eventListener;

    /**
     * The queue reports frame timestamps to countDrop, wakes the sender on every change and turns
     * an overflow into an IOException passed to onError.
     */
    private FlvTagQueue frameDropper = new FlvTagQueue(new FlvTagQueue.QueueListener() {
        @Override
        public void onTimestamp(long timestamp) {
            RtmpPublisher.this.countDrop(timestamp);
        }

        @Override
        public void onQueueChanged() {
            RtmpPublisher.this.wakeSender();
        }

        @Override
        public void onOverflow() {
            RtmpPublisher.this.onError(new IOException("Has been dropping frames!"));
        }
    });
    /**
     * Zero until the first key frame is sent. Frames sent before that go out with their raw
     * timestamp.
     */
    private int baseTimestamp;
    private DropStats dropStats;

    /**
     * Each client callback forwards to the matching private method. b(String) also sets connected
     * and starts a new sender thread first, and c(String) clears connected before reporting the
     * failure.
     */
    private c_2.a_2 rtmpCallbacks = new c_2.a_2() {
        @Override
        public void a(String msg) {
            RtmpPublisher.this.onConnected();
        }

        @Override
        public void b(String msg) {
            RtmpPublisher.this.connected = true;
            RtmpPublisher.this.startSenderThread();
            RtmpPublisher.this.onReconnected();
        }

        @Override
        public void a() {
            RtmpPublisher.this.onServerConnecting();
        }

        @Override
        public void b() {
            RtmpPublisher.this.onDisconnected();
        }

        @Override
        public void c() {
            RtmpPublisher.this.onStreamStopped();
        }

        @Override
        public void d() {
            RtmpPublisher.this.onFramesSent();
        }

        @Override
        public void c(String code) {
            RtmpPublisher.this.connected = false;
            RtmpPublisher.this.onStreamCreateFailed(code);
        }

        @Override
        public void a(double fps) {
            RtmpPublisher.this.onFpsUpdate(fps);
        }

        @Override
        public void b(double kb) {
            RtmpPublisher.this.onBandwidthUpdate(kb);
        }

        @Override
        public void c(double rttms) {
            RtmpPublisher.this.onRttUpdate(rttms);
        }

        @Override
        public void a(Exception e) {
            RtmpPublisher.this.onError(e);
        }

        @Override
        public void d(String msg) {
            RtmpPublisher.this.onServerMessage(msg);
        }
    };

    public RtmpPublisher() {
        rtmpClient = new com.c.a.a.b.b_2(new c_2(rtmpCallbacks));
    }

    public void setUrl(d_2 url) {
        this.url = url;
    }

    public void setEventListener(SenderListener listener) {
        this.eventListener = listener;
    }

    public void setMetadata(com.c.a.a.b_2.a_2 metadata) {
        this.rtmpClient.a(metadata);
    }

    /**
     * dropStats is created here; stop and countDrop use it, so start must run first.
     */
    public void start() {
        if (running) {
            return;
        }
        // connect is called before running is set, and the connect work runs on its own thread, so
        // start returns before the client connects.
        connect();
        running = true;
        dropStats = new DropStats();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;

        // The sender is interrupted rather than joined, so a frame already in progress may still
        // finish after stop returns.
        if (senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }

        disconnect();
        frameDropper.clear();
        // Drop stats are reported only when at least one repeated timestamp was counted, using the
        // client's a() value as the comparison point.
        if (dropStats.dropCount != 0) {
            long timestamp = rtmpClient.a();
            dropStats.reportStats(timestamp);
        }
    }

    public void enqueue(FlvTag frame) {
        // The latest sequence header of each kind is remembered before the tag joins the queue.
        if (frame.isSequenceHeader()) {
            if (frame.isVideo()) {
                videoHeader = frame;
            } else if (frame.isAudio()) {
                audioHeader = frame;
            }
        }

        frameDropper.add(frame);
    }

    private void startSenderThread() {
        // An older sender is interrupted before it is replaced, so after a reconnect only the new
        // thread drains the queue.
        if (senderThread != null) {
            senderThread.interrupt();
        }
        senderThread = new Thread(() -> {
            // Drains the queue, then waits up to 500 ms or until woken. running is checked once
            // per round; an interrupt ends the thread after the current frame.
            while (running && !Thread.currentThread().isInterrupted()) {
                while (!frameDropper.isEmpty() && !Thread.currentThread().isInterrupted()) {
                    FlvTag frame = frameDropper.poll();
                    dispatchPacket(frame);
                }
                waitForFrames();
            }
        }, "RtmpSender");
        senderThread.start();
    }

    public boolean isRunning() {
        return running;
    }

    private void connect() {
        if (connected) {
            return;
        }

        // Header state is reset before connecting so the new session sends fresh sequence headers
        // before any media.
        videoHeader = null;
        audioHeader = null;
        videoHeaderSent = false;
        audioHeaderSent = false;

        // Connect runs on its own thread, so start returns without waiting.
        new Thread(()->rtmpClient.a(url), "RtmpConnect").start();
    }

    private void disconnect() {
        if (connected) {
            // The client's b() runs on a background thread and its exceptions are ignored.
            // connected and the header state are cleared immediately, without waiting for it.
            new Thread(()-> {
                try {
                    rtmpClient.b();
                } catch (Exception e) {
                }
            }).start();
            connected = false;

            videoHeader = null;
            audioHeader = null;
            videoHeaderSent = false;
            audioHeaderSent = false;
        }
    }

    private void dispatchPacket(FlvTag frame) {
        // Tags with no payload are skipped before any header bookkeeping.
        if (frame == null || frame.payload == null) {
            return;
        }

        if (frame.isSequenceHeader()) {
            LiveLog.info("LSender", "send sequence header : " + frame.isVideo());
            if (frame.isVideo()) {
                videoHeader = frame;
                sendFrame(videoHeader);
                videoHeaderSent = true;
                videoHeader = null;
            } else if (frame.isAudio()) {
                audioHeader = frame;
                sendFrame(audioHeader);
                audioHeaderSent = true;
                audioHeader = null;
            }
        } else if (frame.isVideo() && videoHeaderSent) {
            sendFrame(frame);
        } else if (frame.isAudio() && audioHeaderSent) {
            sendFrame(frame);
        }
    }

    private void sendFrame(FlvTag frame) {
        if (!connected || frame == null || frame.payload == null) {
            return;
        }
        BufferPool.ByteChunk payload = frame.payload;
        // For example, a first key frame at 1000 sets the base, and a video frame at 1040 is then
        // sent with timestamp 40.
        if (frame.isKeyFrame() && baseTimestamp == 0) {
            baseTimestamp = frame.timestamp;
        }

        if (frame.isVideo()) {
            if (frame.isKeyFrame()) {
                String msg = String.format(Locale.getDefault(),
                        "worker: send key frame frameType=%d, dts=%d, size=%dB",
                        frame.frameType, frame.timestamp - baseTimestamp, payload.getLength());
                LiveLog.info("LSender", msg);
            }
            rtmpClient.b(payload.getData(), payload.getLength(), frame.timestamp - baseTimestamp);
        } else if (frame.isAudio()) {
            rtmpClient.a(payload.getData(), payload.getLength(), frame.timestamp - baseTimestamp);
        }

        onPacketSent(frame);
    }

    private void waitForFrames() {
        synchronized (lock) {
            try {
                // wakeSender's notifyAll ends this wait early. Otherwise the loop rechecks the
                // queue every 500 ms.
                lock.wait(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop then ends on its interrupt check.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void wakeSender() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void onPacketSent(FlvTag frame) {
        if (eventListener != null) {
            eventListener.onPacketSent(frame);
        }
    }

    private void onError(Exception e) {
        if (eventListener != null) {
            eventListener.onError(e);
        }
    }

    private void onConnected() {
        if (eventListener != null) {
            eventListener.onConnected();
        }
    }

    private void onReconnected() {
        if (eventListener != null) {
            eventListener.onReconnected();
        }
    }

    private void onStreamCreateFailed(String code) {
        if (eventListener != null) {
            eventListener.onStreamCreateFailed(code);
        }
    }

    private void onStreamStopped() {
        if (eventListener != null) {
            eventListener.onStreamStopped();
        }
    }

    private void onFramesSent() {
        if (eventListener != null) {
            eventListener.onFramesSent();
        }
    }

    private void onServerConnecting() {
        if (eventListener != null) {
            eventListener.onServerConnecting();
        }
    }

    private void onDisconnected() {
        if (eventListener != null) {
            eventListener.onDisconnected();
        }
    }

    private void onBandwidthUpdate(double kbps) {
        if (eventListener != null) {
            eventListener.onBandwidthUpdate(kbps);
        }
    }

    private void onRttUpdate(double rttms) {
        if (eventListener != null) {
            eventListener.onRttUpdate(rttms);
        }
    }

    private void onFpsUpdate(double fps) {
        if (eventListener != null) {
            eventListener.onFpsUpdate(fps);
        }
    }

    private void onServerMessage(String msg) {
        if (eventListener != null) {
            eventListener.onServerMessage(msg);
        }
    }

    private void countDrop(long timestamp) {
        // A repeat of the last timestamp counts as a drop. For example, timestamps 40, 40, 40
        // leave lastTimestamp at 40 and dropCount at 2. lastTime is set once, at the first new
        // timestamp.
        if (dropStats.lastTimestamp == timestamp) {
            dropStats.dropCount++;
        } else {
            if (dropStats.lastTime == 0) {
                dropStats.lastTime = System.currentTimeMillis();
            }
            dropStats.lastTimestamp = timestamp;
        }
    }

    private class DropStats {
        public void reportStats(long timestamp) {
            // late compares lastTime with the timestamp passed in by stop. The report joins a
            // field of the url, the drop count and that flag with underscores.
            boolean late = lastTime < timestamp;
            LiveReport.reportDropFrames(url.d + "_" + dropCount + "_" + late);
        }

        public long lastTimestamp;
        public int dropCount;
        public long lastTime;
    }

    /**
     * Each method is called from the matching RtmpPublisher event. onPacketSent runs on the sender
     * thread after each frame goes to the client.
     */
    public interface SenderListener {
        void onPacketSent(FlvTag packet);

        void onReconnected();

        void onError(Exception e);

        void onConnected();

        void onStreamCreateFailed(String code);

        void onStreamStopped();

        void onFramesSent();

        void onServerConnecting();

        void onDisconnected();

        void onFpsUpdate(double fps);

        void onRttUpdate(double rttms);

        void onBandwidthUpdate(double kbps);

        void onServerMessage(String msg);
    }
}
