/*
 * Handle that the live request flow stores for each outstanding call and later passes back to
 * FacebookUtils.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

public class PendingRequest {

    public void cancel() {
    }
}
