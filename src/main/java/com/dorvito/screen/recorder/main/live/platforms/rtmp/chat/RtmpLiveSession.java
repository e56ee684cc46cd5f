/*
 * Extends ChatPollTask with poll hooks whose bodies are empty and a getPlatformName that returns
 * null.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.chat;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;

public class RtmpLiveSession extends ChatPollTask {

    public RtmpLiveSession(RtmpServerInfoCopier rtmpServerInfo){
        super();
    }

    @Override
    protected void onPoll() {

    }

    @Override
    protected void poll() {

    }

    @Override
    public String getPlatformName() {
        return null;
    }
}
