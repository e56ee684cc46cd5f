/*
 * Sends updateCustomReplyItem with the stored CustomReplyItem and reports a plain ApiResponse,
 * relying on BaseRequest for the login check and one refresh on a bad-login reply.
 */
package com.dorvito.capturefree.recorder.request.youtube;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.RobotApi;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;

import retrofit2.Call;

public class YouTubeRequest extends BaseRequest<ApiResponse> {
    private CustomReplyItem account;

    public YouTubeRequest(CustomReplyItem account, Callback<ApiResponse> callback) {
        super(callback);
        this.account = account;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // The same item object is sent again if the call is resent after a login refresh.
        return ApiClient.create(RobotApi.class).updateCustomReplyItem(account);
    }
}
