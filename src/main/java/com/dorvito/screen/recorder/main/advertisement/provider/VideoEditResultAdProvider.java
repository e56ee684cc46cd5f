/*
 * Builds the same self-promotion card as the result-dialog provider, but for the video edit result
 * screen, with its own layout and the report key video_edit_result_inner_ad. createView must run
 * before startLoad, which fills the card with bundled resources and a click handler that opens the
 * channel in the YouTube app or falls back to a browser. getAdView returns the view as built, and
 * isRefreshable returns false.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.advertisement.AdReporter;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.PackageUtils;

/**
 * Inner ad of Video Edit Result
 *
 */
public class VideoEditResultAdProvider extends AdProvider {

    private View adView;

    protected VideoEditResultAdProvider(Context context, AdType type, AdPlacement placement) {
        super(context, type, placement);
    }

    @Override
    protected void createView() {
        // A null root leaves the view detached until the caller adds it to a parent.
        adView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.durec_layout_video_edit_result_ad_native, null);
    }

    @Override
    protected void startLoad() {
        setAd();
    }

    private void setAd () {
        ((ImageView) adView.findViewById(R.id.iv_nativead_image)).setImageResource(R.drawable.apps_recorder_exit_ad_icon);
        ((ImageView) adView.findViewById(R.id.iv_nativead_icon)).setImageResource(com.calrevel.R.drawable.AlertDialog_AppCompat);
        ((TextView) adView.findViewById(R.id.tv_nativead_title)).setText(R.string.durec_record_result_ad_inner_title);
        ((TextView) adView.findViewById(R.id.tv_nativead_desc)).setText(R.string.durec_subscribe_durecorder_on_ytb);
        ((TextView) adView.findViewById(R.id.tv_nativead_cta)).setText(appstacks.message.R.string.TextAppearance_Design_Tab);
        // Hiding the badge and showing the CTA happen on every load, so the card looks the same
        // whatever the layout's defaults.
        adView.findViewById(R.id.iv_nativead_adflag).setVisibility(View.GONE);
        adView.findViewById(R.id.tv_nativead_cta).setVisibility(View.VISIBLE);

        adView.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID?view_as=subscriber"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Pinning the package means a missing YouTube app makes startActivity throw, and the
            // catch opens the same address in a browser instead.
            intent.setPackage("com.google.android.youtube");

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                PackageUtils.openInBrowser(context, "https://www.youtube.com/channel/YOUR_CHANNEL_ID?view_as=subscriber");
            }

            AdReporter.reportInnerAdClick("video_edit_result_inner_ad");
        });

        // Counted once for each startLoad call, whether or not the card is later clicked.
        AdReporter.reportInnerAdShow("video_edit_result_inner_ad");
    }

    @Override
    protected void releaseAd() {

    }

    @Override
    protected void bindView(View parent) {

    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
