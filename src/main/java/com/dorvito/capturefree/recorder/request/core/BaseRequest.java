/*
 * Runs one Retrofit call built by a subclass and reports the outcome to an optional Callback,
 * refreshing the login when needed. execute() calls onStart, then enqueues createCall() directly
 * or, when isLoggedIn() is false, refreshes the login first and sends the call from the refresh's
 * success path. ResponseHandler routes each reply to onSuccess or onFailure, or triggers one
 * refresh on a bad-login body. The loading flag is shared by all these paths.
 */
package com.dorvito.capturefree.recorder.request.core;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.LoginRefresher;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

public abstract class BaseRequest<T extends ApiResponse> {
    /**
     * Set true at every entry point and cleared only once an outcome is reached, so it stays true
     * across a login refresh.
     */
    private boolean loading = false;
    private final Callback<T> callback;

    public BaseRequest(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * 执行请求
     */
    public void execute() {
        loading = true;
        if (callback != null) {
            callback.onStart();
        }
        // Without a login the call is not sent here; it goes out later from the refresh success
        // callback with refreshed=true.
        if (!isLoggedIn()) {
            executeFallback();
            return;
        }
        Call<T> task = createCall();
        task.enqueue(new ResponseHandler(false));
    }

    public void executeFallback() {
        loading = true;
        refreshBduss();
    }

    /**
     * 在 refreshBduss() 之后调用这个
     */
    public void retry() {
        // Passes false, so a bad-login reply to the retried call can start another refresh.
        executeRequest(false);
    }

    private void executeRequest(boolean refreshed) {
        loading = true;
        Call<T> task = createCall();
        task.enqueue(new ResponseHandler(refreshed));
    }

    protected boolean isLoggedIn() {
        return BdussHelper.canRefreshToken();
    }

    protected void refreshBduss() {
        // The stored Ssudb token is blanked before refreshing; nothing in this class restores it
        // if the refresh fails.
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setSsudb("");
        LoginRefresher.refreshLogin(new BdussHelper.TokenCallback() {
            @Override
            public void onSuccess() {
                // refreshed=true makes a second bad-login reply fall through to the isSuccess
                // check instead of refreshing again.
                executeRequest(true);
            }

            @Override
            public void onFailure(String message) {
                handleError("request bduss failed:" + message);
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    protected abstract Call<T> createCall();

    private void handleSuccess(T body) {
        if (callback != null) {
            callback.onSuccess(body);
        }
        // Cleared after the callback runs, so isLoading() still reports true inside onSuccess;
        // handleError does the same.
        loading = false;
    }

    protected void handleError(String message) {
        Logger.d("GeneralRequest", message);
        if (callback != null) {
            callback.onFailure(message);
        }
        loading = false;
    }

    public static abstract class Callback<N extends ApiResponse> {

        protected void onStart() {
        }

        public abstract void onSuccess(N response);

        public abstract void onFailure(String error);
    }

    private class ResponseHandler implements retrofit2.Callback<T> {

        // true when the login has already been refreshed for this call
        boolean refreshed;

        ResponseHandler(boolean refreshed) {
            this.refreshed = refreshed;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            T body = response.body();
            // Retrofit gives a null body for non-2xx replies, so those end here, calling onFailure
            // directly without handleError's logging.
            if (body == null) {
                if (callback != null) {
                    callback.onFailure("body is null");
                }
                loading = false;
                return;
            }

            // On the first bad-login reply the caller hears nothing yet; the outcome comes from
            // the resent call.
            if (body.isBadBduss() && !refreshed) {
                refreshBduss();
                return;
            }

            if (body.isSuccess()) {
                handleSuccess(body);
            } else {
                handleError(body.message);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // A null or empty exception message is reported as "Unknown".
            String msg = TextUtils.isEmpty(t.getMessage()) ? "Unknown" : t.getMessage();
            handleError(msg);
        }
    }
}
