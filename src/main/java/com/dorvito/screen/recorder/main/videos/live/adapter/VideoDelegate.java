/*
 * Creates and binds video rows for FeedAdapter, which registers this delegate under view type 1.
 * It inflates the durec_promotion_submit_dialog layout into a LiveVideoFeedViewHolder and passes
 * the LiveVideoInfo and its position to the holder's bindVideo.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.holder.LiveVideoFeedViewHolder;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;

class VideoDelegate implements AdapterDelegate<LiveVideoFeedViewHolder, LiveVideoInfo> {

    @Override
    public void bindItem(LiveVideoFeedViewHolder viewHolder, LiveVideoInfo item, int position) {
        bindVideo(viewHolder, item, position);
    }

    @Override
    public LiveVideoFeedViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return inflateVideoViewHolder(inflater, parent);
    }

    public LiveVideoFeedViewHolder inflateVideoViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View videoView = inflater.inflate(R.layout.durec_promotion_submit_dialog, parent, false);
        // setClickMode returns the holder, which allows the chained call; every video holder built
        // here gets click mode 1.
        return new LiveVideoFeedViewHolder(videoView).setClickMode(1);
    }

    public void bindVideo(LiveVideoFeedViewHolder viewHolder, LiveVideoInfo feedInfo, int position) {
        viewHolder.bindVideo(feedInfo, position);
    }

}
