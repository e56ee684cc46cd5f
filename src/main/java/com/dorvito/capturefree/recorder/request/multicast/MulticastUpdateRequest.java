/*
 * Sends a getLiveMultiStatus call with the channel's token and reports a ForwardStatusResponse,
 * relying on its parent for login checks and refreshes.
 */
package com.dorvito.capturefree.recorder.request.multicast;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.LiveMultiApi;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardStatusResponse;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import retrofit2.Call;

public class MulticastUpdateRequest extends MulticastRequest<ForwardStatusResponse> {

    public MulticastUpdateRequest(MulticastState channel, Callback<ForwardStatusResponse> callback) {
        super(channel, callback);
    }

    @Override
    protected Call<ForwardStatusResponse> createCall() {
        // Called again on each resend, so getToken reflects any refresh.
        return ApiClient.create(LiveMultiApi.class).getLiveMultiStatus(getToken());
    }
}
