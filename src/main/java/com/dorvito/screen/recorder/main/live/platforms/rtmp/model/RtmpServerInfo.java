/*
 * Holds one row of the rtmp table (an integer key, two more integers and three strings) and can be
 * passed between Android components as a Parcelable. RtmpDao_Impl reads and writes every field
 * through the getters and setters.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RtmpServerInfo implements Parcelable {

    /**
     * A sid of 0 marks an object not yet stored: the DAO's insert turns 0 into NULL so SQLite
     * assigns a key.
     */
    private int sid;

    private int customNameId;

    /**
     * The text fields start as empty strings, but the setters, the database reader and the Parcel
     * constructor can all leave them null.
     */
    private String serverUrl = "";

    private String password = "";

    private String name = "";

    private int state;

    public RtmpServerInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, int, three strings,
     * int); changing one order without the other scrambles every field after the change.
     */
    protected RtmpServerInfo(Parcel in) {
        sid = in.readInt();
        customNameId = in.readInt();
        serverUrl = in.readString();
        password = in.readString();
        name = in.readString();
        state = in.readInt();
    }

    /**
     * Android looks up this static field to rebuild objects from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<RtmpServerInfo> CREATOR = new Creator<RtmpServerInfo>() {
        @Override
        public RtmpServerInfo createFromParcel(Parcel in) {
            return new RtmpServerInfo(in);
        }

        @Override
        public RtmpServerInfo[] newArray(int size) {
            return new RtmpServerInfo[size];
        }
    };

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCustomNameId() {
        return customNameId;
    }

    public void setCustomNameId(int customNameId) {
        this.customNameId = customNameId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel written by writeToParcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sid);
        dest.writeInt(customNameId);
        dest.writeString(serverUrl);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeInt(state);
    }
}
