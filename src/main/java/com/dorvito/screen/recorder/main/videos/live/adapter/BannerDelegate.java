/*
 * Creates and binds banner rows for FeedAdapter, which registers this delegate under view type 3.
 * It inflates durec_live_feed_banner_item into a BannerViewHolder and hands the LiveFeedBannerInfo
 * to the holder's bind method.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.holder.BannerViewHolder;
import com.dorvito.screen.recorder.main.videos.live.model.LiveFeedBannerInfo;

class BannerDelegate implements AdapterDelegate<BannerViewHolder, LiveFeedBannerInfo> {

    @Override
    public void bindItem(BannerViewHolder viewHolder, LiveFeedBannerInfo item, int position) {
        bindBanner(viewHolder, item, position);
    }

    @Override
    public BannerViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return inflateBannerViewHolder(inflater, parent);
    }

    public BannerViewHolder inflateBannerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Passing false leaves attaching the row to RecyclerView; the parent only supplies layout
        // parameters.
        View itemView = inflater.inflate(R.layout.durec_live_feed_banner_item, parent, false);
        return new BannerViewHolder(itemView);
    }

    public void bindBanner(BannerViewHolder viewHolder, LiveFeedBannerInfo bannerInfo, int position) {
        viewHolder.bind(bannerInfo);
    }

}
