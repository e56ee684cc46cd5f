/*
 * Declares Retrofit requests that read and update robot settings, delete or update a single custom
 * reply item, and post a list of subscription messages for a channel. Each goes to an absolute URL
 * and returns a Call for the caller to run.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.live.LiveSettingsResponse;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotSettings;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

public interface RobotApi {

    @GET("https://backend.example/v2/robot/getRobotSettings")
    Call<LiveSettingsResponse> getRobotSettings();

    /**
     * Deletion alone is form-encoded and sends just the item id as a field. The update methods
     * instead post the whole object as a body through the configured converter.
     */
    @FormUrlEncoded
    @POST("https://backend.example/v2/robot/delCustomReplyItem")
    Call<ApiResponse> deleteCustomReplyItem(@Field("id") long id);

    @POST("https://backend.example/v2/robot/updateCustomReplyItem")
    Call<ApiResponse> updateCustomReplyItem(@Body CustomReplyItem customReplyItem);

    @POST("https://backend.example/v2/robot/updateRobotSettings")
    Call<ApiResponse> updateRobotSettings(@Body RobotSettings robotSettings);

    /**
     * The channel goes in the URL as a channelId query parameter, while the message list is
     * serialized as the body, so one call targets a single channel with any number of messages.
     */
    @POST("https://backend.example/robot/sendSubscriptionMessage")
    Call<ApiResponse> sendSubscriptionMessage(@Query("channelId") String channelId, @Body List<RobotInfo> messages);
}
