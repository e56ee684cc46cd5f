/*
 * Sends a startLiveMultiStreams call with the channel's token and reports a ForwardUrlsResponse,
 * with login checks and refreshes chosen by its parent.
 */
package com.dorvito.capturefree.recorder.request.multicast;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.LiveMultiApi;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlsResponse;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import retrofit2.Call;

public class MulticastStopRequest extends MulticastRequest<ForwardUrlsResponse> {
    public MulticastStopRequest(MulticastState channel, Callback<ForwardUrlsResponse> callback) {
        super(channel, callback);
    }

    @Override
    protected Call<ForwardUrlsResponse> createCall() {
        // A fresh call each time keeps resends on the current token.
        return ApiClient.create(LiveMultiApi.class).startLiveMultiStreams(getToken());
    }
}
