/*
 * Holds one audio entry for the picker: the shared media fields, plus album art text, duration,
 * album id, a checked flag, playback and download states, a media id and a group index. It is
 * built from a plain MediaItem by copying that item's fields. It travels as a Parcelable, with the
 * superclass writing its part first.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public class AudioItem extends MediaItem {
    /**
     * AudioLoader fills this from the display name column, not from an album art path.
     */
    private String albumArt;
    private long duration;
    /**
     * MediaLoader.resolveCoverPath uses this id to look up the album art in the albums table.
     */
    private int albumId;
    private boolean checked;
    /**
     * These start as STOPPED and COMPLETED. writeToParcel does not write them, nor mediaId or
     * groupIndex, so an unparceled item carries the defaults again.
     */
    private PlaybackState state = PlaybackState.STOPPED;
    private DownloadState downloadState = DownloadState.COMPLETED;
    private int mediaId;
    private int groupIndex;

    public AudioItem() {
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    /**
     * Copies id, name, timestamp, rank, type and size from the given item. The two states keep
     * their defaults, and mediaId and groupIndex stay 0.
     */
    public AudioItem(MediaItem mediaItem, String albumArt, long duration, int albumId, boolean checked) {
        setId(mediaItem.getId());
        setName(mediaItem.getName());
        setTimestamp(mediaItem.getTimestamp());
        setRank(mediaItem.getRank());
        setType(mediaItem.getType());
        setSize(mediaItem.getSize());
        setAlbumArt(albumArt);
        setDuration(duration);
        setAlbumId(albumId);
        setChecked(checked);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes after the superclass fields, in the order the Parcel constructor reads them back.
        // Changing one side alone shifts every later value.
        super.writeToParcel(dest, flags);
        dest.writeString(this.albumArt);
        dest.writeLong(this.duration);
        dest.writeInt(this.albumId);
        // The flag travels as a byte, 1 for true and 0 for false. Any nonzero byte reads back as
        // true.
        dest.writeByte((byte) (this.checked ? 1 : 0));
    }

    protected AudioItem(Parcel in) {
        super(in);
        this.albumArt = in.readString();
        this.duration = in.readLong();
        this.albumId = in.readInt();
        this.checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AudioItem)) {
            return false;
        }

        AudioItem item = (AudioItem) obj;
        // Two items match when their ids are equal and their album art strings are equal, with two
        // nulls counting as equal. Duration, checked and the states are ignored.
        return (this.getId() == item.getId() && TextUtils.equals(this.getAlbumArt(), item.getAlbumArt()));
    }

    public enum PlaybackState {
        PREPARED,
        PLAYING,
        STOPPED,
        ERROR
    }

    public enum DownloadState {
        PREPARED,
        DOWNLOADING,
        COMPLETED
    }
}
