/*
 * Holds one MP4 video entry: the base MediaItem fields plus a title, a duration and a pixel size.
 * It can be written to a Parcel and rebuilt from one.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public class VideoItem extends MediaItem {
    private String title;
    private long duration;
    private int width;
    private int height;

    /**
     * Copies id, name, timestamp, rank, type and size from an existing MediaItem, then derives the
     * title from displayName.
     */
    public VideoItem(MediaItem mediaItem, String displayName, long duration, int width, int height) {
        setId(mediaItem.getId());
        setName(mediaItem.getName());
        setTimestamp(mediaItem.getTimestamp());
        setRank(mediaItem.getRank());
        setType(mediaItem.getType());
        setSize(mediaItem.getSize());
        setWidth(width);
        setHeight(height);
        setTitle(stripExtension(displayName));
        setDuration(duration);
    }

    /**
     * Reads the base fields first, then title, duration, width and height, in exactly the order
     * writeToParcel writes them; changing one order without the other misreads every later field.
     */
    protected VideoItem(Parcel in) {
        super(in);
        title = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Cuts at the first ".mp4" found anywhere in the name, so "clip.mp4" gives "clip" and
     * "a.mp4.bak" gives "a". A name without it comes back unchanged, and a null name is returned
     * as null because the NullPointerException is caught.
     */
    private String stripExtension(String title) {
        try {
            int pos = title.indexOf(".mp4");
            if (pos != -1) {
                title = title.substring(0, pos);
            }
        } catch (StringIndexOutOfBoundsException e) {
            //ignore.
        } catch (NullPointerException e) {
            //sometime title will be null
        }
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Rebuilds VideoItem instances through the Parcel constructor.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
