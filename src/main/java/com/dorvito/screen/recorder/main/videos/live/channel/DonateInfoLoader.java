/*
 * Looks up whether a channel accepts donations, and its donation URL, through a Retrofit UserApi
 * call. The asynchronous form reports through DonateInfoCallback, and the blocking form returns
 * the result directly. Asynchronous calls stay in the shared sPendingCalls set from enqueue until
 * their callback runs, so cancelRequests can cancel them. A cancelled call reports nothing to its
 * caller. Both forms map a donatable reply into a DonateInfo holding canDonate and url.
 */
package com.dorvito.screen.recorder.main.videos.live.channel;

import appstacks.message.R;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.api.model.donate.DonateResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.videos.live.model.DonateInfo;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DonateInfoLoader {

    /**
     * Added on the caller's thread and removed from Retrofit callbacks, so access goes through a
     * synchronized wrapper.
     */
    private static final Set<Call<DonateResponse>> sPendingCalls =
            Collections.synchronizedSet(new HashSet<Call<DonateResponse>>());

    public static void cancelRequests() {
        RequestQueues.cancelAll("dntmng");
        // Collections.synchronizedSet requires holding the set's own lock while iterating.
        // Clearing under that same lock keeps a callback's remove from interleaving with the loop.
        synchronized (sPendingCalls) {
            for (Call<DonateResponse> call : sPendingCalls) {
                call.cancel();
            }
            sPendingCalls.clear();
        }
    }

    public static void loadDonateInfo(String channelId, DonateInfoCallback callback) {
        String lang = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        Logger.log("dntmng", "channelId = " + channelId);
        requestDonateInfo(channelId, lang, callback);
    }

    private static void requestDonateInfo(String channelId, String lang, final DonateInfoCallback callback) {
        Logger.log("dntmng", "getDonateInfoOfChannelFromCMS");
        Call<DonateResponse> donatableResponseCall = ApiClient.create(UserApi.class).getDonatable(channelId);
        // The call is registered before enqueue, so a cancelRequests issued right after this line
        // still reaches it.
        sPendingCalls.add(donatableResponseCall);
        donatableResponseCall.enqueue(new Callback<DonateResponse>() {
            @Override
            public void onResponse(Call<DonateResponse> call, Response<DonateResponse> response) {
                Logger.log("dntmng", "onResponse");
                sPendingCalls.remove(call);
                // A cancelled call stops here without touching the callback, so a caller that
                // cancelled sees neither onSuccess nor onError.
                if (call.isCanceled()) {
                    return;
                }
                if (callback == null) {
                    Logger.log("dntmng", "callback is null");
                    return;
                }
                DonateResponse donateResponse = response.body();

                // Retrofit gives a null body for an HTTP error status. Such replies therefore land
                // in this same "empty body" error, as does a reply marked not donatable.
                if (donateResponse == null || !donateResponse.isDonatable()) {
                    callback.onError(new VolleyError("empty body"));
                    Logger.log("dntmng", "empty body");
                    return;
                }
                DonateResponse.DonateInfo donateInfo = donateResponse.donate;
                DonateInfo channelDonateInfo = new DonateInfo();
                channelDonateInfo.canDonate = donateInfo.isEnabled();
                channelDonateInfo.url = donateInfo.url;
                callback.onSuccess(channelDonateInfo);
            }

            @Override
            public void onFailure(Call<DonateResponse> call, Throwable error) {
                Logger.log("dntmng", "onFail", error);
                sPendingCalls.remove(call);
                if (call.isCanceled()) {
                    return;
                }
                if (callback != null) {
                    callback.onError(new VolleyError(error.getMessage()));
                }
            }
        });
    }

    /**
     * Blocks the calling thread on execute. Every failure (a non-200 status, a non-donatable
     * reply, or an IOException) collapses to null, so callers cannot tell them apart.
     */
    public static DonateInfo loadDonateInfoSync(String channelId) {
        Logger.log("dntmng", "getDonateInfoOfChannelSync");
        Call<DonateResponse> donatableResponseCall = ApiClient.create(UserApi.class).getDonatable(channelId);
        try {
            Response<DonateResponse> response = donatableResponseCall.execute();
            Logger.log("dntmng", "onResponse");
            if (response.code() != 200) {
                Logger.log("dntmng", "not 200");
                return null;
            }
            DonateResponse donateResponse = response.body();

            if (donateResponse == null || !donateResponse.isDonatable()) {
                Logger.log("dntmng", "empty body");
                return null;
            }
            DonateResponse.DonateInfo donateInfo = donateResponse.donate;
            DonateInfo channelDonateInfo = new DonateInfo();
            channelDonateInfo.canDonate = donateInfo.isEnabled();
            channelDonateInfo.url = donateInfo.url;
            return channelDonateInfo;
        } catch (IOException e) {
            return null;
        }
    }

    public interface DonateInfoCallback {
        void onSuccess(DonateInfo donateInfo);

        void onError(VolleyError volleyError);
    }
}
