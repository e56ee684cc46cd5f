/*
 * Builds a parameterless UserApi unbindPaypal call and reports its ApiResponse to the callback
 * held by BaseRequest.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class SettingListRequest extends BaseRequest<ApiResponse> {

    public SettingListRequest(Callback<ApiResponse> callback) {
        super(callback);
    }

    @Override
    protected Call<ApiResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // With no fields, each instance sends an identical request.
        return api.unbindPaypal();
    }
}
