/*
 * Holds a fixed custom fill region as left, top, right and bottom edges plus X and Y scale
 * factors, and moves it through Android Parcels. The fields are final and are set only by the
 * Parcel constructor, so an item cannot change after it has been read. The six floats are written
 * and read in the same order, and that order is the format.
 */
package com.dorvito.videocore.save;

import android.os.Parcel;
import android.os.Parcelable;

public class FillModeCustomItem implements Parcelable {
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;
    private final float scaleX;
    private final float scaleY;

    /**
     * Parcelable factory that forwards to the two helpers below, which build one item from a
     * Parcel or an empty array of the requested size.
     */
    public static final Parcelable.Creator<FillModeCustomItem> CREATOR = new Parcelable.Creator<FillModeCustomItem>() {

        @Override
        public FillModeCustomItem createFromParcel(Parcel source) {
            return createFillModeCustomItem(source);
        }

        @Override
        public FillModeCustomItem[] newArray(int size) {
            return createFillModeCustomItemArray(size);
        }

        /**
         * 创建FillModeCustomItem对象
         *
         * @param source 数据资源
         * @return FillModeCustomItem对象
         */
        public FillModeCustomItem createFillModeCustomItem(Parcel source) {
            return new FillModeCustomItem(source);
        }

        /**
         * 创建FillModeCustomItem数组
         *
         * @param size 数组的size
         * @return FillModeCustomItem数组
         */
        public FillModeCustomItem[] createFillModeCustomItemArray(int size) {
            return new FillModeCustomItem[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order left, top, right, bottom, scaleX, scaleY; the protected constructor reads in this
        // exact sequence.
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeFloat(this.right);
        dest.writeFloat(this.bottom);
        dest.writeFloat(this.scaleX);
        dest.writeFloat(this.scaleY);
    }

    /**
     * Reads the six floats in write order. Any mismatch would shift every value, for example top
     * would land in left.
     */
    protected FillModeCustomItem(Parcel source) {
        this.left = source.readFloat();
        this.top = source.readFloat();
        this.right = source.readFloat();
        this.bottom = source.readFloat();
        this.scaleX = source.readFloat();
        this.scaleY = source.readFloat();
    }
}
