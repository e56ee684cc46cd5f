/*
 * Declares Retrofit requests for account login and logout, Google sign-in and token refresh,
 * donation settings and ranks, a payment report and user profile updates. Each request targets an
 * absolute URL and returns a Call that the caller runs. Query parameters carry lookups. Login and
 * the update methods send form-encoded fields. Logout identifies the session through the bduss
 * header. Several methods share one endpoint and differ only in the fields they send.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.donate.AccountResponse;
import com.dorvito.capturefree.recorder.api.model.donate.AmountResponse;
import com.dorvito.capturefree.recorder.api.model.donate.DonateConfigResponse;
import com.dorvito.capturefree.recorder.api.model.donate.DonateEnabledResponse;
import com.dorvito.capturefree.recorder.api.model.donate.DonateResponse;
import com.dorvito.capturefree.recorder.api.model.donate.DonateStatusResponse;
import com.dorvito.capturefree.recorder.api.model.donate.LoginResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaymentMethodsResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalAccountResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalRewardResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserApi {
    @GET("https://backend.example/identity/google/login/info")
    Call<AccountResponse> getGoogleLoginInfo(@Query("type") String type);

    @GET("https://backend.example/user/checkDonateAvailable")
    Call<DonateConfigResponse> getDonateConfig();

    @GET("https://backend.example/user/checkUserEmail")
    Call<DonateStatusResponse> checkUserEmail(@Query("email") String email);

    @GET("https://backend.example/dgaming/getUserGiftInfo")
    Call<AmountResponse> getUserGiftInfo(@Query("channelId") String channelId);

    /**
     * Returns the same response type as refreshGoogleToken, so the results of an initial login and
     * of a refresh are read through one model.
     */
    @GET("https://backend.example/identity/google/login")
    Call<PaypalAccountResponse> googleLogin(@Query("code") String code, @Query("clientId") String clientId);

    /**
     * The fixed group=recorder query stays in the URL and Retrofit appends type after it, so type
     * 1 gives ?group=recorder&type=1. The channel and token values go in the form body.
     */
    @FormUrlEncoded
    @POST("https://backend.example/user/login?group=recorder")
    Call<LoginResponse> login(@Query("type") int type, @Field("channelId") String channelId, @Field("channelTitle") String channelTitle, @Field("openId") String openId, @Field("accessToken") String accessToken);

    /**
     * Logout has no body and relies only on the bduss header. If that value is null, Retrofit
     * sends no header.
     */
    @POST("https://backend.example/user/logout")
    Call<ApiResponse> logout(@Header("bduss") String bduss);

    @GET("https://backend.example/user/donatable")
    Call<DonateResponse> getDonatable(@Query("channelId") String channelId);

    @GET("https://backend.example/user/donateScope")
    Call<PaypalRewardResponse> getDonateRange();

    @GET("https://backend.example/payment/getDonateRank")
    Call<PaymentMethodsResponse> getDonateRank(@Query("leftInterval") int leftInterval);

    @GET("https://backend.example/user/getSubcribeCount")
    Call<DonateEnabledResponse> getSubscribeCount(@Query("channelId") String channelId);

    @GET("https://backend.example/identity/google/refreshToken")
    Call<PaypalAccountResponse> refreshGoogleToken(@Query("openId") String openId);

    /**
     * Posts with smid in the query string and an empty body.
     */
    @POST("https://backend.example/payment/report")
    Call<ApiResponse> reportPayment(@Query("smid") String smid);

    @GET("https://backend.example/user/unbindPaypal")
    Call<ApiResponse> unbindPaypal();

    /**
     * The three update methods share one endpoint, and each sends only its own field, so a single
     * call carries one change; for example, updateDonatable(1) posts donatable=1.
     */
    @FormUrlEncoded
    @POST("https://backend.example/user/update")
    Call<PaypalInfoResponse> updateDonatable(@Field("donatable") int donatable);

    @FormUrlEncoded
    @POST("https://backend.example/user/update")
    Call<PaypalInfoResponse> updateEmail(@Field("email") String email);

    /**
     * The long is written as its decimal text, so an argument of 500 posts
     * minRewardAmountFloat=500.
     */
    @FormUrlEncoded
    @POST("https://backend.example/user/update")
    Call<PaypalInfoResponse> updateMinRewardAmount(@Field("minRewardAmountFloat") long minRewardAmount);
}
