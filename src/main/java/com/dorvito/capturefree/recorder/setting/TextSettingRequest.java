/*
 * Builds a UserApi getUserGiftInfo call from the text given at construction; the class and its
 * callback are declared with raw types, so no response type is fixed here.
 */
package com.dorvito.capturefree.recorder.setting;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class TextSettingRequest extends BaseRequest {

    private String text;

    public TextSettingRequest(String text, Callback callback) {
        super(callback);

        this.text = text;
    }

    @Override
    protected Call createCall() {
        UserApi api = ApiClient.create(UserApi.class);

        // The text is the only argument and is passed unchanged.
        return api.getUserGiftInfo(text);
    }
}
