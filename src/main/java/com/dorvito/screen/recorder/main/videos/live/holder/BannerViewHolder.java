/*
 * Shows one feed banner image and handles taps on the whole row. bind stores the banner and loads
 * its thumbnail. A later click routes to the banner's jump target and reports the click by name.
 * When the banner names an app, the click also records that install under the source tag
 * "live_feed_banner".
 */
package com.dorvito.screen.recorder.main.videos.live.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.videos.live.model.LiveFeedBannerInfo;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;

public class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView bannerImage;
    private LiveFeedBannerInfo banner;

    public BannerViewHolder(View itemView) {
        super(itemView);
        bannerImage = (ImageView) itemView.findViewById(R.id.banner_image);
        itemView.setOnClickListener(this);
    }

    public void bind(LiveFeedBannerInfo banner) {
        this.banner = banner;
        // The same drawable is the placeholder while loading and the fallback if the load fails.
        ImageLoader.with(itemView.getContext())
                .load(banner.thumbUrl)
                .placeholder(appstacks.message.R.drawable.tv_header_title)
                .error(appstacks.message.R.drawable.tv_header_title)
                .into(bannerImage);
    }

    @Override
    public void onClick(View v) {
        // A click before any bind has no banner and does nothing.
        if (banner != null) {
            RouteManager.getInstance().route(itemView.getContext(), banner.jumpUrl);
            LiveReport.reportFeedBannerClick(banner.name);
            if (!TextUtils.isEmpty(banner.installApp)) {
                InstallReporter.recordInstall(v.getContext(), "live_feed_banner", banner.installApp);
            }
        }
    }
}
