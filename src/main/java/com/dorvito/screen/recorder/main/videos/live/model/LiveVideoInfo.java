/*
 * Describes one feed entry, live or recorded, together with its channel, and parcels it for
 * passing between components. Equality and hashCode depend only on videoId, so entries with the
 * same id match in collections whatever their other fields hold. The field order in writeToParcel
 * and the Parcel constructor must stay identical.
 */
package com.dorvito.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveVideoInfo implements Parcelable {

    public int type;
    public int platform;
    public String videoId;
    public String videoTitle;
    public String videoThumbnails;
    public boolean isLiving;
    public ChannelInfo channel;
    public String extra;

    public LiveVideoInfo() {}

    protected LiveVideoInfo(Parcel in) {
        type = in.readInt();
        platform = in.readInt();
        videoId = in.readString();
        videoTitle = in.readString();
        videoThumbnails = in.readString();
        // isLiving is stored as an int; any value but 1 reads back as false.
        isLiving = (in.readInt() == 1);
        // writeParcelable records the class name first, so a null channel is written and read back
        // as null.
        channel = in.readParcelable(ChannelInfo.class.getClassLoader());
        extra = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LiveVideoInfo) {
            LiveVideoInfo compareObj = (LiveVideoInfo) obj;
            // Two entries with null ids are equal; a null id never equals a non-null one.
            if (videoId != null) {
                return videoId.equals(compareObj.videoId);
            } else {
                return compareObj.videoId == null;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return videoId != null ? videoId.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(platform);
        dest.writeString(videoId);
        dest.writeString(videoTitle);
        dest.writeString(videoThumbnails);
        dest.writeInt(isLiving ? 1 : 0);
        // ChannelInfo writes its own fields into this slot, including its donation presence flag.
        dest.writeParcelable(channel, flags);
        // extra comes last, and the constructor reads the fields in this same order one for one.
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LiveVideoInfo> CREATOR = new Creator<LiveVideoInfo>() {
        @Override
        public LiveVideoInfo createFromParcel(Parcel in) {
            return new LiveVideoInfo(in);
        }

        @Override
        public LiveVideoInfo[] newArray(int size) {
            return new LiveVideoInfo[size];
        }
    };

    @Override
    public String toString() {
        // Reads channel fields directly when channel is set, otherwise prints channel=null.
        return
                "LiveVideoInfo{" +
                        "type=" + type +
                        ", platform=" + platform +
                        ", videoId='" + videoId + '\'' +
                        ", videoTitle='" + videoTitle + '\'' +
                        ", videoThumbnails='" + videoThumbnails + '\'' +
                        ", isLiving=" + isLiving +
                        (channel == null ? ", channel=null" : ", channelId='" + channel.id + '\'' +
                        ", channelName='" + channel.name + '\'' +
                        ", channelAvatarUrl='" + channel.avatarUrl + '\'' +
                        ", channelDesc='" + channel.desc + '\'' +
                        ", subscribeCount=" + channel.subscribeCount +
                        ", subscribeHide=" + channel.subscribeHide +
                        ", gameId=" + channel.gameId +
                        ", gameName='" + channel.gameName + '\'' +
                        ", userIdentity='" + channel.userIdentity + '\'') +
                        '}';
    }
}
