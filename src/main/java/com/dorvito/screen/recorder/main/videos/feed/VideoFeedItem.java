/*
 * Feed label record whose natural order is ascending seq, because compareTo hands off to
 * compareSeq.
 */
package com.dorvito.screen.recorder.main.videos.feed;

public class VideoFeedItem implements Comparable {
    public int id;
    public String name;
    public int seq;
    public int status;
    public String updateDate;
    public String createDate;

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with anything other than a VideoFeedItem throws
        // ClassCastException.
        return compareSeq((VideoFeedItem) o);
    }

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " seq:" + seq + " status:" + status + " updateDate:" + updateDate + " createDate:" + createDate;
    }

    public int compareSeq(VideoFeedItem o) {
        // Compares instead of subtracting, so seq 3 against 7 gives -1, 7 against 3 gives 1, and
        // equal values give 0.
        return this.seq == o.seq ? 0: this.seq > o.seq ? 1 : -1;
    }
}
