/*
 * Base for the JSON reply models: every reply carries a numeric code and a message, and each
 * subclass adds its payload fields beside them and builds its own checks on isSuccess.
 */
package com.dorvito.capturefree.recorder.api.model.base;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiResponse {

    // Callback that ignores both the response and the failure.
    public static Callback<ApiResponse> emptyCallback = new Callback<ApiResponse>() {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {
        }
    };

    public int code;
    public String message;

    public static class Payload {

    }

    public boolean isSuccess() {
        // Only exactly 200 counts as success, so a 201, or the default 0 of a reply that carries
        // no code, both fail.
        return this.code == 200;
    }

    /**
     * The counterpart of isSuccess: any code other than 200.
     */
    public boolean hasError() {
        return !isSuccess();
    }

    public boolean isBadBduss() {
        // Both parts must match: a 401 with any other message, or with a null message, gives
        // false.
        return this.code == 401 && "bad bduss".equals(this.message);
    }
}
