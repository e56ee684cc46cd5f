/*
 * Built for the DAP_VIDEO type, which the watermark slot tries first. isAvailable returns false,
 * unlike the base default of true. A load reports failure with code 0, and with no view nothing is
 * placed in any container. The inner listener reports a fill through notifyFilled once an ad
 * becomes playable.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;
import android.view.View;

import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Video ad for watermark removal. It has no view, and a load reports no fill.
 */
public class WatermarkRemoveVideoAdProvider extends AdProvider {
    @Override
    protected void createView() {

    }

    @Override
    protected void bindView(View adView) {

    }

    @Override
    protected void releaseAd() {

    }

    @Override
    public View getAdView() {
        return null;
    }

    /**
     * Overrides the base hook with an empty body. Unlike the other providers, it does not forward
     * to onActivityPause.
     */
    @Override
    public void onActivityResume() {
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    /**
     * Callers that check availability can skip this provider.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    protected WatermarkRemoveVideoAdProvider(Context context, AdType adType, AdPlacement placement) {
        super(context, adType, placement);
        initAd();
    }

    private void initAd() {

    }

    @Override
    protected void startLoad() {
        // The outside ad network answers no fill here.
        notifyFailed(false, "no fill", 0);
    }

    private class AdEventListener {

        public void onAdStart() {
            Logger.log("DapWatermarkRemoveVideoAdProvider", "onAdStart");
        }

        public void onAdPlayable() {
            Logger.log("DapWatermarkRemoveVideoAdProvider", "onAdPlayable");
                // notifyFilled moves to the creating thread when needed, then handleFilled tells
                // the listener and sets state to Filled.
                notifyFilled();
        }
    }

}
