/*
 * Single-method callback that receives one string value.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.account;

public interface StringCallback {
    void onData(String data);
}
