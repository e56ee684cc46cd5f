/*
 * Order revenue record read from the API response and shown as a list row. Content fields have
 * getters only, so within this class viewType is the one field that can be changed. Its default
 * marks a record as an item, and RevenueDataSource sets it to the separator type on the row it
 * inserts. equals includes the header flag and view type, so a separator never equals a content
 * record.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.model;

import android.text.TextUtils;

public class RevenueRecord {
    /**
     * Separator type here is 32, while RevenueDetail uses 64 for the same role.
     */
    public static final int VIEW_TYPE_DUMMY_HEADER = 32;
    public static final int VIEW_TYPE_ITEM = 16;

    private long recordId;
    private String title;
    private long amount;
    private long createdAt;
    private boolean valid;

    // ui
    private int viewType = VIEW_TYPE_ITEM;
    /**
     * Records flagged true stay ahead of the separator that RevenueDataSource inserts.
     */
    private boolean header;


    public long getRecordId() {
        return recordId;
    }

    public String getTitle() {
        return title;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getAmount() {
        return amount;
    }

    /**
     * False for an order that no longer counts, which is drawn grey.
     */
    public boolean isValid() {
        return valid;
    }

    public boolean isHeader() {
        return header;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Compares id, title, created time, amount, header and view type. valid is not compared, so
     * records differing only in validity are equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) {return false;}
        if(this == o){return true;}
       if(o instanceof  RevenueRecord) {
           RevenueRecord right = (RevenueRecord) o;
           return  this.getRecordId() == right.getRecordId() &&
               TextUtils.equals(this.getTitle(), right.getTitle()) &&
               this.getCreatedAt() == right.getCreatedAt() &&
               this.getAmount() == right.getAmount() &&
               this.isHeader() == right.isHeader() &&
               this.getViewType() == right.getViewType();

       }
        return false;
    }
}
