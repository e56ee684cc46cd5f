/*
 * A mutable record for one media file, as MediaScanner builds it or VideoPersistence returns it.
 * It holds the path, creation time and duration, a watermark flag, a businessAttribute code and
 * the ad-related fields that VideoInfoFactory copies into VideoInfo. It does not override equals,
 * so two instances for the same path are distinct.
 */
package com.dorvito.capturefree.recorder.module.media.model;

import java.util.Arrays;

public class MediaEntity {

    private int mediaId;
    private String path;
    /**
     * MediaScanner fills this in seconds, from MediaStore DATE_ADDED or from the file's
     * modification time divided by 1000.
     */
    private long createTime;
    /**
     * -1 marks a duration not yet known; screenshot entities that MediaScanner builds keep this
     * value.
     */
    private long durationMs = -1;

    private boolean watermark;
    /**
     * Starts at 0. VideoInfo reads 1 as isRecordMaster and 2 as isVideoEdit, and
     * MediaScanner.loadUnsubmittedRecordings selects 1.
     */
    private int businessAttribute;
    private long adSetId;
    /**
     * May stay null; toString prints it through Arrays.toString, which renders null as "null".
     */
    private long[] adId;
    /**
     * Both text fields default to empty rather than null. A fresh entity whose setters were not
     * called therefore adds nothing when VideoInfoFactory builds a title from adName.
     */
    private String adName = "";
    private String adDesc = "";
    private boolean submittedPromoteUrl;

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public int getBusinessAttribute() {
        return businessAttribute;
    }

    public void setBusinessAttribute(int businessAttribute) {
        this.businessAttribute = businessAttribute;
    }

    public long getAdSetId() {
        return adSetId;
    }

    public void setAdSetId(long adSetId) {
        this.adSetId = adSetId;
    }

    public long[] getAdId() {
        return adId;
    }

    public void setAdId(long[] adId) {
        this.adId = adId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public boolean isSubmittedPromoteUrl() {
        return submittedPromoteUrl;
    }

    public void setSubmittedPromoteUrl(boolean submittedPromoteUrl) {
        this.submittedPromoteUrl = submittedPromoteUrl;
    }

    @Override
    public String toString() {
        return "MediaEntity{" +
                "_id=" + mediaId +
                ", path='" + path + '\'' +
                ", createTime=" + createTime +
                ", durationMs=" + durationMs +
                ", watermark=" + watermark +
                ", businessAttribute=" + businessAttribute +
                ", adSetId=" + adSetId +
                ", adId=" + Arrays.toString(adId) +
                ", adName='" + adName + '\'' +
                ", adDesc='" + adDesc + '\'' +
                ", submittedPromoteUrl=" + submittedPromoteUrl +
                '}';
    }
}
