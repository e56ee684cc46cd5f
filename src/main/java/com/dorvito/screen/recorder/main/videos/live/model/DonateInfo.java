/*
 * Holds whether donating is allowed and the url to use, and parcels the flag as an int followed by
 * the url.
 */
package com.dorvito.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DonateInfo implements Parcelable {
    public boolean canDonate;
    public String url;

    public DonateInfo() {
    }

    public DonateInfo(Parcel in) {
        // Reads in the order writeToParcel writes; only 1 restores true.
        canDonate = (in.readInt() == 1);
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(canDonate ? 1 : 0);
        parcel.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ChannelInfo's readParcelable call finds this CREATOR to rebuild the nested donation data.
     */
    public static final Creator<DonateInfo> CREATOR = new Creator<DonateInfo>() {
        @Override
        public DonateInfo createFromParcel(Parcel in) {
            return new DonateInfo(in);
        }

        @Override
        public DonateInfo[] newArray(int size) {
            return new DonateInfo[size];
        }
    };

    public String toString() {
        return "DonateInfo {canDonate:" + canDonate + " url:" + url + "}";
    }
}
