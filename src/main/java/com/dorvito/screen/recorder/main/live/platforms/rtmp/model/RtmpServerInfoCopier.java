/*
 * Fills a StreamInfo from an RtmpServerInfo: serverUrl becomes its name, password its url, and
 * name its token.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;

public class RtmpServerInfoCopier extends StreamInfo {

    public void copyFrom(RtmpServerInfo info) {
        setName(info.getServerUrl());
        setUrl(info.getPassword());
        setToken(info.getName());
    }
}
