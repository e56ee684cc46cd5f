/*
 * Holds one stream's id, RTMP URL, start time and expiry time as public fields, all set together
 * by the constructor.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.model;

public class StreamInfo {
    public String streamId;
    public long startTime;
    public String rtmpUrl;
    public long expireTime;


    public StreamInfo(String streamId, long startTime, String rtmpUrl, long expireTime) {
        this.streamId = streamId;
        this.startTime = startTime;
        this.rtmpUrl = rtmpUrl;
        this.expireTime = expireTime;
    }
}
