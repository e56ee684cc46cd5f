/*
 * Plain data object filled from the reply's error object. Only code and message have setters;
 * errors and the ErrorInfo fields are filled by the parser and exposed only through getters or
 * toString.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import java.util.List;

/**
 * The "error" object of a YouTube Data API reply, as Gson reads it: code, message and the list of
 * errors with their reasons (e.g. quotaExceeded, liveStreamingNotEnabled).
 */
public class YouTubeJsonError {
    private int code;
    private String message;
    private List<ErrorInfo> errors;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null when the reply had no errors array; nothing here substitutes an empty list.
     */
    public List<ErrorInfo> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "YouTubeJsonError{code=" + code + ", message=" + message + ", errors=" + errors + "}";
    }

    public static class ErrorInfo {
        private String domain;
        private String reason;
        private String message;

        /**
         * The only getter of ErrorInfo; domain and message are reached only through toString.
         */
        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "{domain=" + domain + ", reason=" + reason + ", message=" + message + "}";
        }
    }
}
