/*
 * Builds a parameterless AdApi validityCheck call and returns its ListingResponse to the callback
 * held by BaseRequest.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class RecordingListRequest extends BaseRequest<ListingResponse> {

    public RecordingListRequest(Callback<ListingResponse> callback) {
        super(callback);
    }

    @Override
    protected Call<ListingResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // No arguments are sent, so two instances differ only in the callback they carry.
        return api.validityCheck();
    }
}
