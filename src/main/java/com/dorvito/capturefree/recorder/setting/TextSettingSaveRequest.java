/*
 * Builds a UserApi logout call carrying the text given at construction, with the ApiResponse
 * delivered to the callback.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class TextSettingSaveRequest extends BaseRequest<ApiResponse> {

    private String text;

    public TextSettingSaveRequest(Callback<ApiResponse> callback, String text) {
        super(callback);

        this.text = text;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The text is the call's only argument and is sent without a null or empty check.
        return api.logout(text);
    }
}
