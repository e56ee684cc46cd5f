package com.dorvito.screen.recorder.main.live.platforms.tamago.request;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;

/**
 * Adds Tamago room, title and user fields to the shared live parameters.
 */
public class TamagoParams extends StreamInfo {

    private String token2;
    private String roomId;
    private String title;
    private String userId;
    private String streamUrl;

    public void setCcsToken(String token2) {
        this.token2 = token2;
    }

    /**
     * The extra value is a bearer authorization value built from token2. A null token2 gives
     * "Bearer null".
     */
    @Override
    public String getExtra() {
        return "Bearer " + token2;
    }


    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
