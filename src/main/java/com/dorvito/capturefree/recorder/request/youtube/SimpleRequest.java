/*
 * Fetches settings through getRobotSettings with no parameters and reports a LiveSettingsResponse,
 * using BaseRequest's default login check and refresh.
 */
package com.dorvito.capturefree.recorder.request.youtube;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.RobotApi;
import com.dorvito.capturefree.recorder.api.model.live.LiveSettingsResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;

import retrofit2.Call;

public class SimpleRequest extends BaseRequest<LiveSettingsResponse> {

    public SimpleRequest(Callback<LiveSettingsResponse> callback) {
        super(callback);
    }

    @Override
    protected Call<LiveSettingsResponse> createCall() {
        // Rebuilt on each send, so a resend after refresh issues the same request again.
        return ApiClient.create(RobotApi.class).getRobotSettings();
    }
}
