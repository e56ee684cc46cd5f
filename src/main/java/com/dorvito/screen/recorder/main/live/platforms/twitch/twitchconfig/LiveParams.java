/*
 * Extends StreamInfo with the Twitch stream key, channel id, login name and access token that are
 * needed to start a live session.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;

public class LiveParams extends StreamInfo{
	private String streamKey;
	private String channelId;
    private String userId;
    private String accessToken;

    public void setAccessToken(String access_token) {
        this.accessToken = access_token;
    }
	@Override
    public String getExtra() {
        // Prefixes the token with the OAuth scheme. If setAccessToken was never called, the result
        // is the literal text OAuth null.
        return "OAuth " + accessToken;
    }

	public void setStreamKey(String streamKey){
		this.streamKey = streamKey;
	}
	public String getStreamKey(){
		return streamKey;
	}
	public void setChannelId(String id){
		this.channelId = id;
	}
	public String getChannelId(){
		return channelId;
	}

    /**
     * The Twitch login name, read back through getUserId.
     */
    public void setLoginName(String loginName) {
        this.userId = loginName;
    }

    public String getUserId() {
        return userId;
    }
}
