/*
 * Sends deleteCustomReplyItem for the stored id and reports a plain ApiResponse, using the default
 * login check and Ssudb refresh of BaseRequest.
 */
package com.dorvito.capturefree.recorder.request.youtube;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.RobotApi;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;

import retrofit2.Call;

public class IdRequest extends BaseRequest<ApiResponse> {
    private long broadcastId;

    public IdRequest(long broadcastId, Callback<ApiResponse> callback) {
        super(callback);
        this.broadcastId = broadcastId;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // The id is fixed at construction and reused if the call is resent after a login refresh.
        return ApiClient.create(RobotApi.class).deleteCustomReplyItem(broadcastId);
    }
}
