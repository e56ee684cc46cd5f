/*
 * Completion callback that reports either success or a failure code with a message.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.account;

public interface ResultListener {
    void onComplete();
    void onFailure(int code, String msg);
}
