/*
 * Mutable row model built by FilteredRevenueDataSource. A row is either a copied revenue entry
 * typed VIEW_TYPE_ITEM or a separator typed VIEW_TYPE_DUMMY_HEADER whose other fields keep their
 * defaults. Every field has a getter and setter. equals compares content, so two separately built
 * copies of the same server entry are equal. isOffline derives a flag from the status text, and
 * the data source uses it when choosing where the separator goes.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.model;

import android.text.TextUtils;

public class RevenueDetail {
    /**
     * Row kinds set on every row the data source emits; both values differ from each other so the
     * adapter can tell them apart.
     */
    public static final int VIEW_TYPE_ITEM = 16;
    public static final int VIEW_TYPE_DUMMY_HEADER = 64;

    private int type;
    private long recordId;
    private String title;
    private long amount;
    private long createdAt;

    private boolean settled;
    private String status;
    private long updatedAt;
    /**
     * Set false when the record id is in the configured id list.
     */
    private boolean visible;
    private long viewCount;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Compares record id, title, amount, created and updated times, settled, status and visible.
     * Type and viewCount are not compared, so rows differing only in those count as equal.
     * TextUtils.equals treats two null strings as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RevenueDetail) {
            RevenueDetail right = (RevenueDetail) o;
            if (this.getRecordId() == right.getRecordId() &&
                TextUtils.equals(this.getTitle(), right.getTitle()) &&
                this.getAmount() == right.getAmount() &&
                this.getCreatedAt() == right.getCreatedAt() &&
                this.isSettled() == right.isSettled() &&
                this.getUpdatedAt() == right.getUpdatedAt() &&
                TextUtils.equals(this.getStatus(), right.getStatus()) &&
                this.isVisible() == right.isVisible()) {
                return true;
            }

        }
        return false;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Case-sensitive exact match on "OFFLINE"; a null status returns false.
     */
    public boolean isOffline() {
        return TextUtils.equals(getStatus(), "OFFLINE");
    }
}
