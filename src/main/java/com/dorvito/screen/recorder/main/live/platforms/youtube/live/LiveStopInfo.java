/*
 * Plain holder for the live-stop request values; platform defaults to 1 and the numeric fields to
 * 0.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.live;

public class LiveStopInfo {
    public String locale;
    public int platform=1;
    public String videoId;
    public long viewCount;
    public long subscribeCount;
    public boolean subscribeHide;
    public int liveWatcher;
}
