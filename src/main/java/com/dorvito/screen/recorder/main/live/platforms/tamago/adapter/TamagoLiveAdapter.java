/*
 * Chat-poll task for Tamago that reports "0" as its platform name; the constructor keeps none of
 * the given params, and both poll hooks have empty bodies.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.adapter;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;

public class TamagoLiveAdapter extends ChatPollTask {

    public TamagoLiveAdapter(TamagoParams pushInfo) {
    }

    @Override
    public String getPlatformName() {
        return "0";
    }

    @Override
    protected void poll() {

    }

    @Override
    protected void onPoll() {

    }
}
