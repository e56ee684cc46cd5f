package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import f.b_2;

/**
 * Fetches a single recording by its numeric id through AdApi.
 */
public class RecordingByIdRequest extends BaseRequest<ApiResponse> {

    private long recordingId;

    public RecordingByIdRequest(long recordingId, Callback<ApiResponse> callback) {
        super(callback);

        this.recordingId = recordingId;
    }

    @Override
    protected b_2<ApiResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        return api.getRecordingById(recordingId);
    }
}
