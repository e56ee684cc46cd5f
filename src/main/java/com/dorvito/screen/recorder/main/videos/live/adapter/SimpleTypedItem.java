/*
 * Unchangeable pairing of a view type with its data, the plain TypedItem implementation used to
 * fill FeedAdapter.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

public class SimpleTypedItem<D> implements TypedItem<D> {

    private final int viewType;
    private final D item;

    public SimpleTypedItem(int type, D item) {
        this.item = item;
        this.viewType = type;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public D getData() {
        return item;
    }

}
