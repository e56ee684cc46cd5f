/*
 * Sends a getLiveUrl call with the channel's token and reports a ForwardUrlResponse through the
 * multicast login handling of its parent.
 */
package com.dorvito.capturefree.recorder.request.multicast;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.LiveMultiApi;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlResponse;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import retrofit2.Call;

public class MulticastStartRequest extends MulticastRequest<ForwardUrlResponse> {
    public MulticastStartRequest(MulticastState channel, Callback<ForwardUrlResponse> callback) {
        super(channel, callback);
    }

    @Override
    protected Call<ForwardUrlResponse> createCall() {
        // Built anew on each send, so a refreshed token is used.
        return ApiClient.create(LiveMultiApi.class).getLiveUrl(getToken());
    }
}
