/*
 * Extends the shared stream description with Tamago-specific fields: the token behind the
 * authorization value, the room id, the title and the user id. LiveUrlFetcher reads these fields
 * and fills some of them in.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.request;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;

public class TamagoParams extends StreamInfo {

    /**
     * This token is read only through getExtra; no getter returns it directly.
     */
    private String ccsToken;
    private String roomId;
    private String title;
    /**
     * Stays null until it is set. LiveUrlFetcher treats null as the signal to fetch user info
     * first.
     */
    private String userId;
    private String streamUrl;

    public void setCcsToken(String ccsToken) {
        this.ccsToken = ccsToken;
    }

    /**
     * The extra value is a bearer authorization value built from ccsToken. A null ccsToken gives
     * "Bearer null".
     */
    @Override
    public String getExtra() {
        return "Bearer " + ccsToken;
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
