/*
 * Mutable settings holder for one YouTube live broadcast on top of StreamInfo: text metadata,
 * visibility flags, stream key, time bounds, URLs and category ids, with no validation in any
 * setter.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;

public class LiveBroadcastInfo extends StreamInfo {
    private String title;
    private String privacy;
    private String tags;
    private String description;

    /**
     * Starts true, so a new instance counts as enabled until setEnabled(false) is called; unlisted
     * starts false.
     */
    private boolean enabled = true;
    private boolean unlisted;

    private String thumbnailUrl;
    private String liveId;
    /**
     * Protected, unlike the other fields, so subclasses can write it without going through
     * setCategory.
     */
    protected String category;

    private String streamKey;
    /**
     * Both times stay 0 until set, and the class enforces no order between them.
     */
    private long startTime;
    private long endTime;
    private String broadcastUrl;
    private String watchUrl;
    private String gameId;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isUnlisted() {
        return unlisted;
    }

    public void setUnlisted(boolean unlisted) {
        this.unlisted = unlisted;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    /**
     * LiveStarter passes this value to SetCoverTask as the id for the cover upload, and it skips
     * the upload when the value is empty.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getBroadcastUrl() {
        return broadcastUrl;
    }

    public void setBroadcastUrl(String broadcastUrl) {
        this.broadcastUrl = broadcastUrl;
    }

    /**
     * Returns the value stored by setWatchUrl.
     */
    public String getVideoUrl() {
        return watchUrl;
    }

    public void setWatchUrl(String watchUrl) {
        this.watchUrl = watchUrl;
    }

    /** The game category chosen for the live, sent with the start report. */
    public String getGameId() {
        return gameId;
    }

    /**
     * Writes gameId, which getGameId returns; the separate category field changes only through
     * setCategory.
     */
    public void setCategoryId(String gameId) {
        this.gameId = gameId;
    }
}
