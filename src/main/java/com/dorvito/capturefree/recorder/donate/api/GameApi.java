/*
 * Declares Retrofit requests that search games, submit a game request form for a channel and read
 * a channel's status, each returning a Call the caller runs.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.playlist.Paging;
import com.dorvito.capturefree.recorder.api.playlist.Playlist;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

// Paths are resolved against the base URL of the Retrofit instance
public interface GameApi {
    /**
     * The leading slash makes Retrofit resolve each path from the host root of the base URL,
     * dropping any path segments the base URL carries.
     */
    @GET("/vportal/searchGames.do")
    Call<Playlist> searchGames(@Query("query") String query);

    /**
     * All five values go into a form-encoded body, and Retrofit leaves out any field whose value
     * is null instead of sending it empty.
     */
    @FormUrlEncoded
    @POST("/vportal/commit.do")
    Call<ApiResponse> commitGameRequest(
            @Field("channelId") String channelId,
            @Field("gameId") String gameId,
            @Field("email") String email,
            @Field("fbAccount") String fbAccount,
            @Field("reason") String reason
    );

    @GET("/vportal/status.do")
    Call<Paging> getVportalStatus(@Query("channelId") String channelId);
}
