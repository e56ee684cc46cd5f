/*
 * Holds one image entry for the picker: the shared media fields copied from a plain MediaItem plus
 * pixel width and height, parceled after the superclass fields.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public class ImageItem extends MediaItem {

    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ImageItem() {
    }

    /**
     * ImageLoader passes 0 for width or height when the column is missing.
     */
    public ImageItem(MediaItem mediaItem, int width, int height) {
        setId(mediaItem.getId());
        setName(mediaItem.getName());
        setTimestamp(mediaItem.getTimestamp());
        setRank(mediaItem.getRank());
        setType(mediaItem.getType());
        setSize(mediaItem.getSize());
        setHeight(height);
        setWidth(width);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor below: width, then height.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected ImageItem(Parcel in) {
        super(in);
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
