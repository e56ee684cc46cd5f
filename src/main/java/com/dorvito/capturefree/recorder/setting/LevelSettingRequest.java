/*
 * Builds a UserApi getDonateRank call for an int level and returns a PaymentMethodsResponse to the
 * callback.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.donate.PaymentMethodsResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class LevelSettingRequest extends BaseRequest<PaymentMethodsResponse> {

    private int level;


    public LevelSettingRequest(Callback<PaymentMethodsResponse> callback, int level) {
        super(callback);
        this.level = level;
    }

    @Override
    protected Call<PaymentMethodsResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The callback must be typed for PaymentMethodsResponse, the type this call returns, and
        // the level is sent without a range check.
        return api.getDonateRank(level);
    }


}
