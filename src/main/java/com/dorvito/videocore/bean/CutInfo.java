/*
 * Holds one timed segment of a video, with its position among all segments and its start and end
 * times, and carries it across Android Parcels. Writing and reading must use the same field order
 * so that a segment sent through a Parcel comes back equal.
 */
package com.dorvito.videocore.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 片段信息
 */
public class CutInfo implements Parcelable {

    //序号
    private int segmentIndex;
    //片段总数
    private int segmentCount;
    //开始时间
    private long startTime;
    //结束时间
    private long endTime;

    /**
     * Android uses this factory to rebuild CutInfo objects and arrays from Parcels. Each callback
     * just forwards to the matching helper method below.
     */
    public static final Creator<CutInfo> CREATOR = new Creator<CutInfo>() {

        @Override
        public CutInfo createFromParcel(Parcel source) {
            return createCutInfo(source);
        }

        @Override
        public CutInfo[] newArray(int size) {
            return createCutInfoArray(size);
        }

        /**
         * 创建CutInfo对象
         * @param source 数据资源
         * @return CutInfo对象
         */
        public CutInfo createCutInfo(Parcel source) {
            return new CutInfo(source);
        }

        /**
         * 创建CutInfo数组
         * @param size 数组的size
         * @return CutInfo数组
         */
        public CutInfo[] createCutInfoArray(int size) {
            return new CutInfo[size];
        }

    };

    /**
     * 构造函数
     */
    public CutInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: index, count, start time, end
     * time. Reordering either side would silently swap values, for example start time read into
     * end time.
     */
    private CutInfo(Parcel source) {
        this.segmentIndex = source.readInt();
        this.segmentCount = source.readInt();
        this.startTime = source.readLong();
        this.endTime = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two ints then two longs. This sequence is the wire format the Parcel constructor depends
        // on.
        dest.writeInt(this.segmentIndex);
        dest.writeInt(this.segmentCount);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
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
}
