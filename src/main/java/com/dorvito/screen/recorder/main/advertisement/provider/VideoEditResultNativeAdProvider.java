/*
 * Native ad provider for the video-edit-result placement. Each createView builds a fresh
 * AdNativeLayout from the edit-result layout inside a RelativeLayout wrapper that is made once and
 * reused, and AdProvider places that wrapper. startLoad reports failure with code 0, so the
 * wrapper stays in the container with its layout and no fill arrives. Release, bind and pause do
 * nothing, so the same wrapper survives a release and is reused by the next showAd.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.view.AdNativeLayout;
import com.dorvito.screen.recorder.utils.Logger;

class VideoEditResultNativeAdProvider extends AdProvider {
    private AdNativeLayout adView;
    private RelativeLayout adWrapper;
    private boolean requestPending = false;
    boolean adValid;
    FrameLayout.LayoutParams layoutParams = null;

    @Override
    public View getAdView() {
        // The wrapper is what AdProvider places and compares during a refresh. It is null until
        // the first createView.
        return adWrapper;
    }

    protected VideoEditResultNativeAdProvider(Context context, AdType adType, AdPlacement placement) {
        super(context, adType, placement);
        initAd();
    }

    @Override
    protected void createView() {
        // The wrapper is created lazily and then kept, so a refresh finds the same view object and
        // handleFilled removes nothing.
        if (adWrapper == null)
            adWrapper = new RelativeLayout(context);
        // A new inner layout each time, which attachAdView swaps in for the old one.
        adView = new AdNativeLayout(context, R.layout.durec_layout_video_edit_result_ad_native);
        attachAdView(adView);
    }

    @Override
    protected void bindView(View adView) {
    }

    /**
     * From showAd on the creating thread, this calls onAdFailed(0) directly and leaves state at
     * Failed.
     */
    @Override
    protected void startLoad() {
        // The outside ad network answers no fill here.
        notifyFailed(false, "no fill", 0);
    }

    @Override
    protected void onActivityPause() {
    }

    /**
     * Calls the empty pause hook because isPausable returns true.
     */
    @Override
    public void onActivityResume() {
        if (isPausable())
            onActivityPause();
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    @Override
    protected void releaseAd() {
    }
    /**
     * Clears the wrapper so only the newest layout remains, at full width and wrapped height.
     */
    private void attachAdView(final View adView) {
        if (adWrapper != null) {
            adWrapper.removeAllViews();
            adWrapper.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    class VideoEditNativeAdListener {
        // Marks the loaded ad as no longer valid
        private final Runnable expireTask = new Runnable() {
            @Override
            public void run() {
                Logger.log("DuVideoEditNativeAdProvider", "NativeDuAdListener.onAdLoaded invalid after 1h");
                adValid = false;
            }
        };

        private VideoEditNativeAdListener() {

        }
    }

    private void initAd() {

    }

}
