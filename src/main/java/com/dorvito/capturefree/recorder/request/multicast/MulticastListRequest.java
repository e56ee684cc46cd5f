/*
 * Sends the given list of parameter items through updateLiveMultiStreams with the channel's token
 * and reports a plain ApiResponse.
 */
package com.dorvito.capturefree.recorder.request.multicast;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.LiveMultiApi;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import java.util.ArrayList;

import retrofit2.Call;

public class MulticastListRequest extends MulticastRequest<ApiResponse> {
    /**
     * Sent as given on every call, including resends after a login refresh; later changes to the
     * list reach later sends.
     */
    private ArrayList<ParamItem> items;

    public MulticastListRequest(ArrayList<ParamItem> items, MulticastState channel, Callback<ApiResponse> callback) {
        super(channel, callback);
        this.items = items;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.create(LiveMultiApi.class).updateLiveMultiStreams(getToken(), items);
    }

    /**
     * One entry of the update request body; toString only formats its three fields for display.
     */
    public static class ParamItem {
        public int type;
        public String name;
        public String value;

        @Override
        public String toString() {
            return "type:" + type + " name:" + name + " value:" + value;
        }
    }
}
