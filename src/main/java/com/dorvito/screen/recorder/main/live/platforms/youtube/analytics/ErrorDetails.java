/*
 * Exposes an error code and an error message through two getters, which give 0 and null.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

public class ErrorDetails {
    public int getErrorCode() {
        return 0;
    }

    public String getErrorMessage() {
        return null;
    }
}
