/*
 * Supplies a fixed in-app promotion for the video result dialog rather than a network ad.
 * createView inflates a native-ad layout, and startLoad fills it with bundled image, icon and
 * strings and hooks a click that opens a YouTube channel. getAdView hands back that inflated view,
 * and isRefreshable returns false. Show and click events are reported under the key
 * result_dialog_inner_ad.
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
 * Inner ad of Video Result Dialog
 *
 */
public class ResultDialogAdProvider extends AdProvider {

    private View adView;

    protected ResultDialogAdProvider(Context context, AdType type, AdPlacement placement) {
        super(context, type, placement);
    }

    @Override
    protected void createView() {
        // Inflated with a null root, so the view is not attached here and the caller must add it
        // to a parent.
        adView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.durec_layout_record_result_ad_native, null);
    }

    @Override
    protected void startLoad() {
        setAd();
    }

    /**
     * Dereferences adView, so createView must have run before startLoad; each call sets the
     * content and click listener again and reports another show.
     */
    private void setAd () {
        ((ImageView) adView.findViewById(R.id.iv_nativead_image)).setImageResource(R.drawable.apps_recorder_exit_ad_icon);
        ((ImageView) adView.findViewById(R.id.iv_nativead_icon)).setImageResource(com.calrevel.R.drawable.AlertDialog_AppCompat);
        ((TextView) adView.findViewById(R.id.tv_nativead_title)).setText(R.string.durec_record_result_ad_inner_title);
        ((TextView) adView.findViewById(R.id.tv_nativead_desc)).setText(R.string.durec_subscribe_durecorder_on_ytb);
        ((TextView) adView.findViewById(R.id.tv_nativead_cta)).setText(appstacks.message.R.string.TextAppearance_Design_Tab);
        // Hides the ad-flag badge and forces the call-to-action label visible, whatever the
        // layout's initial visibility.
        adView.findViewById(R.id.iv_nativead_adflag).setVisibility(View.GONE);
        adView.findViewById(R.id.tv_nativead_cta).setVisibility(View.VISIBLE);

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID?view_as=subscriber"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Restricting the intent to the YouTube app makes startActivity throw when that
                // app is absent, and the catch below then opens the same address in a browser;
                // NEW_TASK lets the start work from a non-activity context.
                intent.setPackage("com.google.android.youtube");

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    PackageUtils.openInBrowser(context, "https://www.youtube.com/channel/YOUR_CHANNEL_ID?view_as=subscriber");
                }

                // Reported after either path, so a click counts even when the browser fallback was
                // used.
                AdReporter.reportInnerAdClick("result_dialog_inner_ad");
            }
        });

        AdReporter.reportInnerAdShow("result_dialog_inner_ad");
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
