/*
 * Builds a UserApi updateDonatable call from a boolean flag, returning a PaypalInfoResponse to the
 * callback.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class EnabledSettingRequest extends BaseRequest<PaypalInfoResponse> {

    private boolean enabled;

    public EnabledSettingRequest(Callback<PaypalInfoResponse> callback, boolean enabled) {
        super(callback);

        this.enabled = enabled;
    }

    @Override
    protected Call<PaypalInfoResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The flag is sent as an int rather than a boolean: true becomes 1 and false becomes 0.
        return api.updateDonatable(enabled ? 1 : 0);
    }
}
