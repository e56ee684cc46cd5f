/*
 * Resolves the RTMP URL for a stream synchronously from the result of d_2.a for the stream's name
 * and URL. It reports that result to the callback on the caller's thread.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.fetch;

import android.text.TextUtils;

import com.c.a.a.d_2;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * RTMP Fetcher
 */

public class RtmpFetcher {
    private StreamInfo params;

    public RtmpFetcher(StreamInfo params) {
        this.params = params;
    }

    public void fetchUrl(FetchCallback callback) {
        String rtmpUrl = d_2.a(params.getName(), params.getUrl());

        // A null and an empty result both count as failure and return early, so each call fires
        // exactly one callback.
        if (TextUtils.isEmpty(rtmpUrl)) {
            Logger.log("RtmpFetcher", "getRtmpUrl is null");
            callback.onFailure();
            return;
        }


        callback.onSuccess(rtmpUrl);
    }

    public interface FetchCallback {
        void onFailure();

        void onSuccess(String url);
    }
}
