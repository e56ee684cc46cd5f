/*
 * Builds a UserApi updateMinRewardAmount call for the amount given at construction and delivers a
 * PaypalInfoResponse to the callback.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class AmountSettingRequest extends BaseRequest<PaypalInfoResponse> {

    private long amount;

    public AmountSettingRequest(Callback<PaypalInfoResponse> callback, long amount) {
        super(callback);
        this.amount = amount;
    }

    @Override
    protected Call<PaypalInfoResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The amount is a primitive long passed unchanged; zero or negative values are not
        // rejected here.
        return api.updateMinRewardAmount(amount);
    }
}
