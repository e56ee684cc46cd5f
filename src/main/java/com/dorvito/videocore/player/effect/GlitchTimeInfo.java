/*
 * Carries a glitch effect's start and end times through a Parcel. writeToParcel and the private
 * Parcel constructor handle the two longs in the same order, start then end, and must change
 * together if a field is added.
 */
package com.dorvito.videocore.player.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The time range, in milliseconds, that one glitch effect covers.
 */
public class GlitchTimeInfo implements Parcelable {
    private long startTime;
    private long endTime;

    public static final Creator<GlitchTimeInfo> CREATOR = new Creator<GlitchTimeInfo>() {
        @Override
        public GlitchTimeInfo createFromParcel(Parcel source) {
            return new GlitchTimeInfo(source);
        }

        @Override
        public GlitchTimeInfo[] newArray(int size) {
            return new GlitchTimeInfo[size];
        }
    };

    /**
     * There is no check that startTime <= endTime; the values are stored as given.
     */
    public GlitchTimeInfo(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    private GlitchTimeInfo(Parcel source) {
        startTime = source.readLong();
        endTime = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }
}
