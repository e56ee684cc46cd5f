/*
 * Mutable holder for one row of timeshow_enable_table, filled through its setters by the DAO
 * readers and by the version 1 to 2 migration. adSetId and adInfoId together form the table's
 * primary key. Both type strings may be null, and adInfoEnable is stored as integer 1 or 0.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

public class TimeShowAdInfoEntity {
    private long adSetId;
    private String adSetType;
    private long adInfoId;
    private String adInfoType;
    private boolean adInfoEnable;

    public long getAdSetId() {
        return adSetId;
    }

    public void setAdSetId(long adSetId) {
        this.adSetId = adSetId;
    }

    public String getAdSetType() {
        return adSetType;
    }

    public void setAdSetType(String adSetType) {
        this.adSetType = adSetType;
    }

    public long getAdInfoId() {
        return adInfoId;
    }

    public void setAdInfoId(long adInfoId) {
        this.adInfoId = adInfoId;
    }

    public String getAdInfoType() {
        return adInfoType;
    }

    public void setAdInfoType(String adInfoType) {
        this.adInfoType = adInfoType;
    }

    public boolean isAdInfoEnable() {
        return adInfoEnable;
    }

    public void setAdInfoEnable(boolean adInfoEnable) {
        this.adInfoEnable = adInfoEnable;
    }
}
