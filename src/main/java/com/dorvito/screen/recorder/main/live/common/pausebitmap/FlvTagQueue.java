/*
 * Buffers FLV tags between a producer calling add and a consumer calling poll, tracking how far
 * the newest tag's timestamp runs ahead of the last video tag dequeued. As that lag grows, it
 * warns of a poor network. Past 10 seconds it discards buffered frames, keeping only the newest
 * key frames, and past 60 seconds it rejects the tag and signals overflow. Listener callbacks
 * report each change, drop and overflow; clear resets all tracking state.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.pausebitmap.flv.FlvTag;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FlvTagQueue {
    private ConcurrentLinkedQueue<FlvTag> queue;
    private AtomicInteger videoCount = new AtomicInteger(0);
    private AtomicInteger audioCount = new AtomicInteger(0);
    /**
     * Reference timestamp for the lag. The first tag added sets it, each video tag polled moves it
     * forward, and an overflow resets it to the incoming tag. Zero means unset, so a tag stamped 0
     * does not fix it.
     */
    private int baseTimestamp;
    private QueueListener listener;
    private int lastKeyFrameTs;
    private int lastDelaySec;
    private long droppedCount;

    public FlvTagQueue(QueueListener listener) {

        this.listener = listener;
        queue = new ConcurrentLinkedQueue<>();
    }

    private void notifyPoorNetwork(){
        ThreadUtils.runOnMainThread(() -> ToastUtils.show(R.string.durec_network_status_poor));
    }

    /**
     * Drops a tag by clearing its payload; the tag itself stays in the queue. A key frame survives
     * only if its timestamp is not older than the newest key frame kept so far, in this pass or an
     * earlier one. The video counter becomes the number of tags walked minus those cleared in this
     * pass.
     */
    private void dropStaleFrames() {
        int count = 0;
        int videoCount = 0;
        for (FlvTag tag : queue) {
            count++;
            if (tag.isDropped()) {
                continue;
            } else if (tag.isKeyFrame()) {
                // 再次确认，是否有新的关键帧到来，保留最新的关键帧
                if (tag.timestamp < lastKeyFrameTs) {
                    LiveLog.info("LiveFlvTagQueue", "drop key frame:" + tag.timestamp + ",size:" + tag.payload.getLength());
                    tag.payload = null;
                    videoCount++;
                    droppedCount++;
                } else {
                    LiveLog.info("LiveFlvTagQueue", "when drop, retain key frame:" + tag.timestamp + ",size:" + tag.payload.getLength());
                    lastKeyFrameTs = tag.timestamp;
                }
            } else {
                tag.payload = null;
                videoCount++;
                droppedCount++;
            }
        }
        // Replaces the counter rather than adjusting it, so increments made by add during the pass
        // are overwritten.
        this.videoCount.set(count - videoCount);
    }

    public void add(FlvTag tag) {
        if (baseTimestamp == 0) {
            baseTimestamp = tag.timestamp;
        }
        // Lag in the tags' timestamp units, read as milliseconds below. For example, a base of
        // 5000 and a tag at 38000 give 33000, which is 33 seconds.
        int delay = (tag.timestamp - baseTimestamp);
        if (delay > 60 * 1000) {
            baseTimestamp = tag.timestamp;
            //队列堆积
            notifyOverflow();
            return;
        } else if (tag.isVideo()) {

            int delaySec = delay / 1000;
            // The warning fires once per whole-second value: from 30 seconds up, at every multiple
            // of 3. At 33 seconds, 33 / 30 = 1 and 33 % 30 % 3 = 0, so it warns; 34 gives a
            // remainder of 1 and does not.
            if (lastDelaySec != delaySec && delaySec > 0) {
                //每个延时点只提示一次
                if (delaySec / 30 >= 1 && delaySec % 30 % 3 == 0) {
                    LiveLog.info("LiveFlvTagQueue", String.format(Locale.getDefault(), "delay time in cache queue : %d", delaySec));
                    notifyPoorNetwork();
                }

            }
            lastDelaySec = delaySec;
            if (delay > 10 * 1000) {
                LiveLog.info("LiveFlvTagQueue", "FlvVideoFrame, video delay : " + delay + ",cache num : " + videoCount.get());
                //延时超过10秒之后直接丢帧
                dropStaleFrames();
                // Reports the reference timestamp that is in effect after the drop.
                notifyTimestamp(baseTimestamp);
            }
        }
        // The incoming tag is queued after any drop, so the pass it triggered never clears it.
        queue.add(tag);
        if (tag.isVideo()) {
            videoCount.incrementAndGet();
        } else {
            audioCount.incrementAndGet();
        }
        notifyQueueChanged();
    }

    private void notifyQueueChanged() {
        if (listener != null) {
            listener.onQueueChanged();
        }
    }

    private void notifyTimestamp(long timestamp) {
        if (listener != null) {
            listener.onTimestamp(timestamp);
        }
    }

    private void notifyOverflow() {
        if (listener != null) {
            listener.onOverflow();
        }
    }

    /**
     * Returns null when the queue is empty. Only video tags move the lag reference, so audio alone
     * never lowers the measured delay.
     */
    public FlvTag poll() {
        FlvTag tag = queue.poll();
        if (tag != null) {
            if (tag.isVideo()) {
                videoCount.decrementAndGet();
                baseTimestamp = tag.timestamp;
            } else {
                audioCount.decrementAndGet();
            }
        }
        return tag;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        queue.clear();
        videoCount.set(0);
        audioCount.set(0);
        lastKeyFrameTs = 0;
        baseTimestamp = 0;
        droppedCount = 0;
    }

    public interface QueueListener {
        void onQueueChanged();

        void onTimestamp(long timestamp);

        void onOverflow();
    }
}
