/*
 * Declares Retrofit requests that list, insert, update, transition and delete subscriptions,
 * comments, live chat messages, moderators, broadcasts, streams, channels and videos. Paths have
 * no leading slash, so Retrofit appends them to the base URL's path, which must end in a slash.
 * Most calls narrow the reply with part and fields query strings. Insert and update calls carry a
 * body serialized by the configured converter, and the calls that take a HashMap add each entry as
 * an extra query parameter.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ChannelRef;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.CommentList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveBroadcast;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveBroadcastList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveStreamList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Video;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoListResponse;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoPage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.HashMap;

// Paths are relative to the base URL of the Retrofit instance
public interface YouTubeApi {
    /**
     * Deletions return Call<Object>, so no typed model is bound to the reply, and the converter
     * decides what untyped value any body becomes.
     */
    @DELETE("subscriptions")
    Call<Object> deleteSubscription(@Query("id") String id);

    @POST("comments")
    Call<Broadcast> insertComment(@Query("part") String part, @Body Broadcast broadcast);

    @POST("commentThreads")
    Call<Resource> insertCommentThread(@Query("part") String part, @Body Resource resource);

    @POST("liveChat/messages")
    Call<Video> insertLiveChatMessage(@Query("part") String part, @Body Video video);

    @POST("liveChat/moderators")
    Call<ChannelRef> insertLiveChatModerator(@Query("part") String part, @Body ChannelRef channelRef);

    /**
     * Sends the whole LiveBroadcast as a PUT body, with part and fields in the query string.
     */
    @PUT("liveBroadcasts")
    Call<LiveBroadcast> updateLiveBroadcast(@Query("part") String part, @Query("fields") String fields, @Body LiveBroadcast liveBroadcast);

    @POST("subscriptions")
    Call<Comment> updateSubscription(@Query("part") String part, @Query("fields") String fields, @Body Comment comment);

    /**
     * Shares the liveBroadcasts path with listLiveBroadcasts but selects by id and maps the reply
     * to LiveBroadcast.Status. The list call instead filters by broadcastType and mine.
     */
    @GET("liveBroadcasts")
    Call<LiveBroadcast.Status> getLiveBroadcast(@Query("part") String part, @Query("fields") String fields, @Query("id") String id);

    /**
     * Query parameters follow declaration order, so transitionLiveBroadcast("b1", "s", "p", "f")
     * requests ?id=b1&broadcastStatus=s&part=p&fields=f with no body.
     */
    @POST("liveBroadcasts/transition")
    Call<LiveBroadcast.Status> transitionLiveBroadcast(@Query("id") String id, @Query("broadcastStatus") String broadcastStatus, @Query("part") String part, @Query("fields") String fields);

    /**
     * The boolean mine is written into the query string as true or false.
     */
    @GET("liveBroadcasts")
    Call<LiveBroadcastList> listLiveBroadcasts(@Query("part") String part, @Query("fields") String fields, @Query("broadcastType") String broadcastType, @Query("mine") boolean mine);

    /**
     * Map entries are added after part and fields. A key that repeats one of those names adds a
     * second parameter with that name rather than replacing the first.
     */
    @GET("liveChat/messages")
    Call<VideoPage> listLiveChatMessages(@Query("part") String part, @Query("fields") String fields, @QueryMap HashMap<String, String> params);

    @GET("channels")
    Call<ItemList> listChannels(@Query("part") String part, @QueryMap HashMap<String, String> params);

    @GET("liveStreams")
    Call<LiveStreamList> listLiveStreams(@Query("id") String id, @Query("part") String part, @Query("fields") String fields);

    @GET("subscriptions")
    Call<CommentList> listSubscriptions(@Query("part") String part, @Query("fields") String fields, @QueryMap HashMap<String, String> params);

    @GET("videos")
    Call<VideoListResponse> listVideos(@Query("id") String id, @Query("part") String part, @Query("fields") String fields);

    @DELETE("liveChat/messages")
    Call<Object> deleteLiveChatMessage(@Query("id") String id);

    @DELETE("comments")
    Call<Object> deleteComment(@Query("id") String id);
}
