/*
 * PollTask that delivers to a ChatPollCallback and forces subclasses to implement poll, onPoll and
 * a platform name.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

public abstract class ChatPollTask extends PollTask<ChatPollCallback> {
    @Override
    protected abstract void poll();
    @Override
    protected abstract void onPoll();
    public abstract String getPlatformName();
}
