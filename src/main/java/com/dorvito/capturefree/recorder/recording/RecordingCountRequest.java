/*
 * Builds a parameterless AdApi getRevenue call whose result is typed as RewardStatsResponse and
 * handed to the callback given at construction.
 */
package com.dorvito.capturefree.recorder.recording;

import com.dorvito.capturefree.recorder.api.model.reward.RewardStatsResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class RecordingCountRequest extends BaseRequest<RewardStatsResponse> {

    public RecordingCountRequest(Callback<RewardStatsResponse> callback) {
        super(callback);
    }

    @Override
    protected Call<RewardStatsResponse> createCall() {
        AdApi api = ApiClient.create(AdApi.class);

        // With no fields, every instance issues the same request; only the callback differs.
        return api.getRevenue();
    }
}
