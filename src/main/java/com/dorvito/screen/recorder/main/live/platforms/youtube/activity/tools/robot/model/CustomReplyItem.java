/*
 * Mutable record of one custom chat reply: an id, an on/off flag, an interval and the text. It
 * moves between Android components as a Parcelable and is compared field by field. The copy
 * constructor and copyFrom both copy every field and treat a null source as nothing to copy.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CustomReplyItem implements Parcelable {
    public long replyId;
    public boolean enabled;
    public long interval;
    public String content;

    public CustomReplyItem() {}

    /**
     * A null source leaves the defaults: id 0, disabled, interval 0 and null content.
     */
    public CustomReplyItem(CustomReplyItem item) {
        if (item != null) {
            replyId = item.replyId;
            enabled = item.enabled;
            interval = item.interval;
            content = item.content;
        }
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. Changing one order without the
     * other scrambles every field after the change.
     */
    protected CustomReplyItem(Parcel in) {
        replyId = in.readLong();
        // The boolean is stored as a single byte, and any non-zero byte reads back as true.
        enabled = in.readByte() != 0;
        interval = in.readLong();
        content = in.readString();
    }

    public static final Creator<CustomReplyItem> CREATOR = new Creator<CustomReplyItem>() {
        @Override
        public CustomReplyItem createFromParcel(Parcel in) {
            return new CustomReplyItem(in);
        }

        @Override
        public CustomReplyItem[] newArray(int size) {
            return new CustomReplyItem[size];
        }
    };

    /**
     * Overwrites this instance in place, so every holder of this reference sees the new values. A
     * null item is ignored.
     */
    public void copyFrom(CustomReplyItem item) {
        if (item == null) {
            return;
        }
        replyId = item.replyId;
        enabled = item.enabled;
        interval = item.interval;
        content = item.content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(replyId);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeLong(interval);
        dest.writeString(content);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomReplyItem)) {
            return false;
        }
        CustomReplyItem item = (CustomReplyItem) o;

        // content is compared with TextUtils.equals, so two null contents count as equal.
        return replyId == item.replyId
                && interval == item.interval
                && enabled == item.enabled
                && TextUtils.equals(content, item.content);
    }

    @Override
    public String toString() {
        return "CustomReplyItem{" +
                "id=" + replyId +
                ", enable=" + enabled  +
                ", interval=" + interval +
                ", content='" + content + '\'' +
                '}';
    }
}
