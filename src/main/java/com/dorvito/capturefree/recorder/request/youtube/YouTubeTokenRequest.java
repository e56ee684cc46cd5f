/*
 * Sends updateRobotSettings with the stored RobotSettings and reports a plain ApiResponse, relying
 * on BaseRequest for the login check and a single refresh on a bad-login reply.
 */
package com.dorvito.capturefree.recorder.request.youtube;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.RobotApi;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotSettings;

import retrofit2.Call;

public class YouTubeTokenRequest extends BaseRequest<ApiResponse> {
    private RobotSettings tool;

    public YouTubeTokenRequest(RobotSettings tool, Callback<ApiResponse> callback) {
        super(callback);
        this.tool = tool;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // A resend after refresh sends the same settings object, including any changes made to it
        // since construction.
        return ApiClient.create(RobotApi.class).updateRobotSettings(tool);
    }
}
