/*
 * Holds one mutable long offset with a plain getter and setter.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.model;

public class PageCursor {
    private long offset;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
