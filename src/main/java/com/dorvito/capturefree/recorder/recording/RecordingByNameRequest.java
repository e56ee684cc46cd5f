/*
 * Builds an AdApi withdraw call carrying the name given at construction, with the ApiResponse
 * going to the callback.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class RecordingByNameRequest extends BaseRequest<ApiResponse> {

    private String name;

    public RecordingByNameRequest(String name, Callback<ApiResponse> callback) {
        super(callback);

        this.name = name;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // The name is passed through as is, with no null or empty check.
        return api.withdraw(name);
    }
}
