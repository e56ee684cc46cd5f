/*
 * A Parcelable view model for one video in a list. It combines file facts, flags copied from
 * MediaEntity, a folder-derived classify value, repair state and progress, and UI flags for
 * selection and renaming. VideoInfoFactory fills it, and Parcel support lets it be passed through
 * a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 * Equality and hashing use only the path.
 */
package com.dorvito.capturefree.recorder.module.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public class VideoInfo implements Parcelable {

    private String path;
    private String fileName;
    private String fileTitle;
    private long fileSize;
    private long durationMs;
    private long createTime;

    private boolean watermark;

    private boolean repaired;

    private long adSetId;
    private long[] adId;
    private String adName;
    private String adDesc;

    /**
     * 0 means neither isRecordMaster (1) nor isVideoEdit (2).
     */
    private int businessAttribute = 0;
    private boolean submittedPromoteUrl;

    /**
     * VideoInfoFactory sets this from the parent folder: 1 for recordmaster, Repaired and
     * ProductionVideo, 2 for VideoEdit, and 0 elsewhere.
     */
    private int classify;

    /**
     * VideoInfoFactory does not set repairState or repairProgress; both start at 0 and are
     * parceled with the other fields.
     */
    private int repairState = 0;
    private int repairProgress;

    private boolean selected;
    /**
     * Defaults to true; VideoInfoFactory clears it only for ProductionVideo entries, whose
     * displayed name is generated.
     */
    private boolean canRename = true;

    /**
     * Reads all 19 fields in the same order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only would shift every later read and corrupt the rebuilt
     * object.
     */
    protected VideoInfo(Parcel in) {
        path = in.readString();
        fileName = in.readString();
        fileTitle = in.readString();
        fileSize = in.readLong();
        durationMs = in.readLong();
        createTime = in.readLong();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        watermark = in.readByte() != 0;
        repaired = in.readByte() != 0;
        adSetId = in.readLong();
        // createLongArray returns null when the writer passed a null adId, so a missing array
        // survives the round trip.
        adId = in.createLongArray();
        adName = in.readString();
        adDesc = in.readString();
        businessAttribute = in.readInt();
        submittedPromoteUrl = in.readByte() != 0;
        classify = in.readInt();
        repairState = in.readInt();
        repairProgress = in.readInt();
        selected = in.readByte() != 0;
        canRename = in.readByte() != 0;
    }

    /**
     * The Parcelable framework uses this static CREATOR to rebuild single instances and typed
     * arrays.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * Leaves the field defaults: canRename true, businessAttribute and repairState 0, and every
     * string null.
     */
    public VideoInfo() {

    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public boolean isRepaired() {
        return repaired;
    }

    public void setRepaired(boolean repaired) {
        this.repaired = repaired;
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

    public void setBusinessAttribute(int businessAttribute) {
        this.businessAttribute = businessAttribute;
    }

    public boolean isSubmittedPromoteUrl() {
        return submittedPromoteUrl;
    }

    public void setSubmittedPromoteUrl(boolean submittedPromoteUrl) {
        this.submittedPromoteUrl = submittedPromoteUrl;
    }

    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public int getRepairState() {
        return repairState;
    }

    public void setRepairState(int repairState) {
        this.repairState = repairState;
    }

    public int getRepairProgress() {
        return repairProgress;
    }

    public void setRepairProgress(int repairProgress) {
        this.repairProgress = repairProgress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * businessAttribute is private and has no getter, so these two checks are the only way other
     * code can read it.
     */
    public boolean isRecordMaster() {
        return (businessAttribute == 1);
    }

    public boolean isVideoEdit() {
        return (businessAttribute == 2);
    }

    public boolean canRename() {
        return canRename;
    }

    public void setCanRename(boolean canRename) {
        this.canRename = canRename;
    }

    /**
     * Compares paths only, so a copy with a different selection or repair progress still equals
     * the original.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoInfo videoInfo = (VideoInfo) o;
        return Objects.equals(path, videoInfo.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileTitle='" + fileTitle + '\'' +
                ", fileSize=" + fileSize +
                ", durationMs=" + durationMs +
                ", createTime=" + createTime +
                ", watermark=" + watermark +
                ", repaired=" + repaired +
                ", adSetId=" + adSetId +
                ", adId=" + Arrays.toString(adId) +
                ", adName='" + adName + '\'' +
                ", adDesc='" + adDesc + '\'' +
                ", businessAttribute=" + businessAttribute +
                ", submittedPromoteUrl=" + submittedPromoteUrl +
                ", classify=" + classify +
                ", repairState=" + repairState +
                ", repairProgress=" + repairProgress +
                ", selected=" + selected +
                ", canRename=" + canRename +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeString(fileTitle);
        dest.writeLong(fileSize);
        dest.writeLong(durationMs);
        dest.writeLong(createTime);
        dest.writeByte((byte) (watermark ? 1 : 0));
        dest.writeByte((byte) (repaired ? 1 : 0));
        dest.writeLong(adSetId);
        dest.writeLongArray(adId);
        dest.writeString(adName);
        dest.writeString(adDesc);
        dest.writeInt(businessAttribute);
        dest.writeByte((byte) (submittedPromoteUrl ? 1 : 0));
        dest.writeInt(classify);
        dest.writeInt(repairState);
        dest.writeInt(repairProgress);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (canRename ? 1 : 0));
    }
}
