/*
 * Builds an AdApi modifyAdWithViewCount call from a timestamp, name, quality and size, answering
 * the callback with an ApiResponse.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class LiveRecordingCreateRequest extends BaseRequest<ApiResponse> {

    private long timestamp;
    private String name;
    private int quality;
    private long size;

    public LiveRecordingCreateRequest(long timestamp, String name, int quality, long size, Callback<ApiResponse> callback) {
        super(callback);

        this.timestamp = timestamp;
        this.name = name;
        this.quality = quality;
        this.size = size;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // The type argument is fixed to "LIVE", and the single size is wrapped in a one-element
        // long array, so a size of 2048 is sent as {2048}.
        return api.modifyAdWithViewCount(timestamp, name, "LIVE", quality, new long[]{size});
    }
}
