/*
 * Declares Retrofit requests for ad, revenue and withdrawal endpoints. Each one is bound to an
 * absolute URL, which Retrofit uses in place of the instance's base URL. A method only describes a
 * request: the caller runs the returned Call with execute or enqueue, and the configured converter
 * maps the reply into the named response type. The methods share no state, and the paged ones all
 * take the same pageNumber and pageSize pair.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.api.model.reward.PromotionContentResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RevenueResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RevenueSummaryResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RewardRecordResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RewardResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RewardStatsResponse;
import com.dorvito.capturefree.recorder.api.model.reward.TagListResponse;
import com.dorvito.capturefree.recorder.api.model.reward.UserRewardResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AdApi {
    /**
     * Because FormUrlEncoded is set, adVideoId travels as a body field rather than in the query
     * string; Retrofit rejects Field parameters on a method without that annotation.
     */
    @FormUrlEncoded
    @POST("https://backend.example/ad/delAdVideo")
    Call<ApiResponse> deleteAdVideo(@Field("adVideoId") long adVideoId);

    // HEAD request against an absolute URL
    @HEAD
    Call<Void> deleteByUrl(@Url String url);

    @GET("https://backend.example/ad/getAdInfo")
    Call<RewardResponse> getAdInfo(@Query("adSetId") long adSetId);

    @GET("https://backend.example/ad/getAdSetIds")
    Call<TagListResponse> getAdSetIds();

    @GET("https://backend.example/ad/getAdSets")
    Call<PromotionContentResponse> getAdSets();

    /**
     * Pages are chosen by number and size, so pageNumber 2 with pageSize 20 adds
     * pageNumber=2&pageSize=20 to the query string. The three history methods below take the same
     * pair.
     */
    @GET("https://backend.example/ad/getAdVideo")
    Call<UserRewardResponse> getAdVideos(@Query("pageNumber") int pageNumber, @Query("pageSize") int pageSize);

    @GET("https://backend.example/ad/orderRevenueDetails")
    Call<RevenueResponse> getOrderRevenueDetails(@Query("pageNumber") int pageNumber, @Query("pageSize") int pageSize);

    @GET("https://backend.example/ad/getRevenue")
    Call<RewardStatsResponse> getRevenue();

    @GET("https://backend.example/ad/revenueDetails")
    Call<RevenueSummaryResponse> getRevenueDetails(@Query("pageNumber") int pageNumber, @Query("pageSize") int pageSize);

    @GET("https://backend.example/ad/withdrawHistory")
    Call<RewardRecordResponse> getWithdrawHistory(@Query("pageNumber") int pageNumber, @Query("pageSize") int pageSize);

    /**
     * The adInfoIds varargs become one repeated adInfoId field per element, so modifyAd(5, "v",
     * "t", 1, 2) posts adSetId=5&videoId=v&type=t&adInfoId=1&adInfoId=2. With no ids, no adInfoId
     * field is sent.
     */
    @FormUrlEncoded
    @POST("https://backend.example/ad/modifyAd")
    Call<ApiResponse> modifyAd(@Field("adSetId") long adSetId, @Field("videoId") String videoId, @Field("type") String type, @Field("adInfoId") long... adInfoIds);

    /**
     * Posts to the same endpoint as modifyAd, adding a viewCount field that is written before the
     * repeated adInfoId entries.
     */
    @FormUrlEncoded
    @POST("https://backend.example/ad/modifyAd")
    Call<ApiResponse> modifyAdWithViewCount(@Field("adSetId") long adSetId, @Field("videoId") String videoId, @Field("type") String type, @Field("viewCount") int viewCount, @Field("adInfoId") long... adInfoIds);

    @GET("https://backend.example/ad/validityCheck")
    Call<ListingResponse> validityCheck();

    @FormUrlEncoded
    @POST("https://backend.example/ad/withdraw")
    Call<ApiResponse> withdraw(@Field("paypalAccount") String paypalAccount);
}
