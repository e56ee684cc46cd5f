package com.dorvito.capturefree.recorder.api.model.base;

import f.b_2;
import f.d_2;
import f.l;

public class ApiResponse {

    // Callback that ignores both the response and the failure.
    public static d_2<ApiResponse> emptyCallback = new d_2<ApiResponse>() {
        @Override
        public void a(b_2<ApiResponse> call, l<ApiResponse> response) {
        }

        @Override
        public void a(b_2<ApiResponse> call, Throwable t) {
        }
    };

    public int code;
    public String message;

    public static class Payload {

    }

    /**
     * Only code 200 counts; an unset code stays 0 and reads as failure.
     */
    public boolean isSuccess() {
        return this.code == 200;
    }

    /**
     * Requires code 401 and the exact, case-sensitive message.
     */
    public boolean isBadBduss() {
        return this.code == 401 && "bad bduss".equals(this.message);
    }
}
