/*
 * Plain holder for a stream title and a stream key, filled through its public fields or by the
 * two-argument constructor.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame;

public class StreamInfo {
    public String title;
    public String streamKey;

    public StreamInfo() {
    }

    public StreamInfo(String t, String sk) {
        title = t;
        streamKey = sk;
    }
}
