/*
 * Builds a UserApi updateEmail call carrying the key string given at construction, with the
 * PaypalInfoResponse going to the callback.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class KeyedSettingRequest extends BaseRequest<PaypalInfoResponse> {

    private String key;

    public KeyedSettingRequest(Callback<PaypalInfoResponse> callback, String key) {
        super(callback);

        this.key = key;
    }

    @Override
    protected Call<PaypalInfoResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The key is passed as is; no format or null check happens before the call is built.
        return api.updateEmail(key);
    }
}
