/*
 * Extends ViewerPollTask for RTMP; the constructor accepts an RtmpServerInfoCopier but keeps no
 * reference to it, and getPlatformName returns null.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;

public class RtmpLiveItem extends ViewerPollTask {

    public RtmpLiveItem(RtmpServerInfoCopier rtmpServerInfoCopier) {

    }

    @Override
    public String getPlatformName() {
        return null;
    }
}
