/*
 * An item that carries the view type FeedAdapter uses to pick a delegate, plus the data that
 * delegate binds.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

public interface TypedItem<D> {

    int getViewType();

    D getData();

}
