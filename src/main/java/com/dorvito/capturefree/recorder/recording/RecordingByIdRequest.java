/*
 * Builds an AdApi deleteAdVideo call for one recording id and reports the ApiResponse to the
 * callback passed to BaseRequest.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class RecordingByIdRequest extends BaseRequest<ApiResponse> {

    private long recordingId;

    public RecordingByIdRequest(long recordingId, Callback<ApiResponse> callback) {
        super(callback);

        this.recordingId = recordingId;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // The id is a primitive long, so it is never null; zero or negative values are passed on
        // without a check.
        return api.deleteAdVideo(recordingId);
    }
}
