/*
 * Describes one video effect: its type, a list of glitch time entries and an enabled flag, and
 * moves it through Android Parcels. The constructor and writeToParcel must keep the same order:
 * int, typed list, byte.
 */
package com.dorvito.videocore.player.effect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EffectInfo implements Parcelable {
    private int effectType;
    private ArrayList<GlitchTimeInfo> glitchTimes;
    private boolean enabled;

    public static final Creator<EffectInfo> CREATOR = new Creator<EffectInfo>() {

        @Override
        public EffectInfo createFromParcel(Parcel source) {
            return createEffectInfo(source);
        }

        @Override
        public EffectInfo[] newArray(int size) {
            return createEffectInfoArray(size);
        }

        /**
         * 创建EffectInfo对象
         *
         * @param source 数据资源
         * @return EffectInfo对象
         */
        public EffectInfo createEffectInfo(Parcel source) {
            return new EffectInfo(source);
        }

        /**
         * 创建EffectInfo数组
         *
         * @param size 数组的size
         * @return EffectInfo数组
         */
        public EffectInfo[] createEffectInfoArray(int size) {
            return new EffectInfo[size];
        }

    };

    /**
     * 构造函数
     */
    public EffectInfo() {
    }

    private EffectInfo(Parcel source) {
        this.effectType = source.readInt();
        // Rebuilds the list with GlitchTimeInfo.CREATOR, matching writeTypedList in writeToParcel;
        // if a null list was written, null comes back here.
        glitchTimes = source.createTypedArrayList(GlitchTimeInfo.CREATOR);
        // A boolean is stored as one byte: 1 means enabled and anything else reads as false.
        this.enabled = source.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.effectType);
        dest.writeTypedList(glitchTimes);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
