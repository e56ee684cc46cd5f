/*
 * Builds an AdApi modifyAd call from a name, a timestamp and an array of ids, returning an
 * ApiResponse to the callback.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class VideoRecordingCreateRequest extends BaseRequest<ApiResponse> {

    private String name;
    private long timestamp;
    /**
     * The array reference is stored as given, so any change the caller makes to it before
     * createCall runs is what gets sent.
     */
    private long[] ids;

    public VideoRecordingCreateRequest(String name, long timestamp, long[] ids, Callback<ApiResponse> callback) {
        super(callback);

        this.name = name;
        this.timestamp = timestamp;
        this.ids = ids;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // Unlike the constructor order, the timestamp goes first, then the name, then the fixed
        // type "VIDEO".
        return api.modifyAd(timestamp, name, "VIDEO", ids);
    }
}
