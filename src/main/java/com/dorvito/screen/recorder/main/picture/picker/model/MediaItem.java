/*
 * Base record for a picked media entry, holding an id, name, rank, timestamp, size and MediaType,
 * and parcelable so it can be passed between Android components. Identity rests on the id alone,
 * which both equals and hashCode use.
 */
package com.dorvito.screen.recorder.main.picture.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable, Ranked{
    /**
     * Parcels store the ordinal, not value, so reordering these constants changes how stored type
     * indexes are read back.
     */
    public static enum MediaType {
        IMAGE(0),VIDEO(1),AUDIO(2),INVALID(3);
        public int value;
        private MediaType(int value) {
            this.value = value;
        }
    }

    private int id;
    private String name;
    private int rank;
    private long timestamp;
    private long size;
    private MediaType type;

    /**
     * Fields are read in the same order writeToParcel writes them; subclasses such as VideoItem
     * append their own fields after these.
     */
    protected MediaItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        rank = in.readInt();
        timestamp = in.readLong();
        size = in.readLong();
        int typeIndex = in.readInt();
        // -1 stands for a null type, matching writeToParcel.
        type = typeIndex < 0 ? null : MediaType.values()[typeIndex];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeLong(timestamp);
        dest.writeLong(size);
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * size is not set here and stays 0 until setSize is called.
     */
    public MediaItem(int id, String name, int rank, long timestamp, MediaType type) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.timestamp = timestamp;
        this.type = type;
    }

    /**
     * Leaves every field at its default, with zeros and a null name and type; VideoItem's public
     * constructor calls this implicitly and then sets each field.
     */
    public MediaItem() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MediaItem)) return false;
        MediaItem item = (MediaItem) obj;
        return this.id == item.id;
    }

    @Override
    public int hashCode() {
        // Using the id directly keeps hashCode consistent with equals.
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
