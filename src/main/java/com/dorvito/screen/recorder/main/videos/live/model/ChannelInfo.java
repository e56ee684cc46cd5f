/*
 * Holds a channel's profile, subscription state, game and optional donation settings, and carries
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * use the same field order, which differs from the declaration order. donateInfo travels behind an
 * int presence flag.
 */
package com.dorvito.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements Parcelable {
    public String id; // 用户 id
    public String name; // 昵称
    public String desc; // 描述
    public String avatarUrl; // 头像链接
    public int userIdentity;
    public boolean subscribeHide;
    public boolean isSelf;
    public boolean subscribeState; // 是否已订阅
    public long subscribeCount;
    public String gameName;
    public long gameId;
    public DonateInfo donateInfo;

    public ChannelInfo() {}

    protected ChannelInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        desc = in.readString();
        avatarUrl = in.readString();
        userIdentity = in.readInt();
        // Booleans travel as ints; any value other than 1 reads back as false.
        subscribeHide = in.readInt() == 1 ? true : false;
        subscribeCount = in.readLong();
        gameId = in.readLong();
        gameName = in.readString();
        subscribeState = in.readInt() == 1 ? true : false;
        isSelf = in.readInt() == 1 ? true : false;
        // Flag 1 means a DonateInfo follows; with 0 nothing follows and donateInfo stays null.
        if (in.readInt() == 1) {
            donateInfo = in.readParcelable(DonateInfo.class.getClassLoader());
        }
    }

    /**
     * Verified when the hundreds digit of userIdentity is 2, as with 201 or 299.
     */
    public boolean isVerifiedIdentity(){
        return (userIdentity / 100) == 2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(avatarUrl);
        dest.writeInt(userIdentity);
        // Any change to this sequence needs the same change in the Parcel constructor, or every
        // later field is read from the wrong slot.
        dest.writeInt(subscribeHide ? 1 : 0);
        dest.writeLong(subscribeCount);
        dest.writeLong(gameId);
        dest.writeString(gameName);
        dest.writeInt(subscribeState ? 1 : 0);
        dest.writeInt(isSelf ? 1 : 0);
        if (donateInfo != null) {
            dest.writeInt(1);
            dest.writeParcelable(donateInfo, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

    @Override
    public String toString() {
        // hashCode is not overridden, so the hex id identifies the instance rather than its
        // contents.
        return "ChannelInfo<" + Integer.toHexString(hashCode()) + ">{" +
                " id:" + id +
                " name:" + name +
                " desc:" + desc +
                " avatarUrl:" + avatarUrl +
                " userIdentity:" + userIdentity +
                " subscribeHide:" + subscribeHide +
                " subscribeCount:" + subscribeCount +
                " gameId:" + gameId +
                " gameName:" + gameName +
                " subscribeState:" + subscribeState +
                " isSelf:" + isSelf +
                " donateInfo:" + donateInfo +
                "}";
    }
}
