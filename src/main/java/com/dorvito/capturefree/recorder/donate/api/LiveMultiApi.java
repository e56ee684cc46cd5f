/*
 * Declares Retrofit requests for the live URL and the live/multi endpoints: reading status,
 * starting, stopping and updating the stream set. Every request goes to an absolute URL and
 * carries the bduss header value the caller supplies, so the caller must already hold that value.
 */
package com.dorvito.capturefree.recorder.donate.api;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.forward.EmptyForwardResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardStatusResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlsResponse;
import com.dorvito.capturefree.recorder.request.multicast.MulticastListRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import java.util.ArrayList;

public interface LiveMultiApi {
    @GET("https://backend.example/live/url")
    Call<ForwardUrlResponse> getLiveUrl(@Header("bduss") String bduss);

    @GET("https://backend.example/live/multi/status")
    Call<ForwardStatusResponse> getLiveMultiStatus(@Header("bduss") String bduss);

    /**
     * Start and stop declare no body parameters, so only the bduss header travels with them.
     * Retrofit drops the header when its value is null.
     */
    @POST("https://backend.example/live/multi/start")
    Call<ForwardUrlsResponse> startLiveMultiStreams(@Header("bduss") String bduss);

    @POST("https://backend.example/live/multi/stop")
    Call<EmptyForwardResponse> stopLiveMultiStreams(@Header("bduss") String bduss);

    /**
     * The whole ArrayList is written as the request body by the converter registered on the
     * Retrofit instance, alongside the bduss header.
     */
    @POST("https://backend.example/live/multi/update")
    Call<ApiResponse> updateLiveMultiStreams(@Header("bduss") String bduss, @Body ArrayList<MulticastListRequest.ParamItem> items);
}
