/*
 * Sends a stopLiveMultiStreams call for the channel's token, using the multicast login handling of
 * its parent.
 */
package com.dorvito.capturefree.recorder.request.multicast;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.LiveMultiApi;
import com.dorvito.capturefree.recorder.api.model.forward.EmptyForwardResponse;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import retrofit2.Call;

public class MulticastCreateRequest extends MulticastRequest<EmptyForwardResponse> {
    public MulticastCreateRequest(MulticastState channel, Callback<EmptyForwardResponse> callback) {
        super(channel, callback);
    }

    @Override
    protected Call<EmptyForwardResponse> createCall() {
        // createCall runs again on every resend, so getToken picks up a token stored by a login
        // refresh.
        return ApiClient.create(LiveMultiApi.class).stopLiveMultiStreams(getToken());
    }
}
