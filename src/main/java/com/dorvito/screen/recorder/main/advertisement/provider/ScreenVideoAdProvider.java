/*
 * Provider for the three screen-video placements. It has no view of its own: getAdView returns
 * null, so AdProvider adds nothing to the container. startLoad shows a cached ad when cached is
 * set and otherwise reports failure with code 0. Within this class cached is never set to true, so
 * a load reports failure.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;
import android.view.View;

import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

class ScreenVideoAdProvider extends AdProvider {
    private boolean released = false;
    private boolean cached;

    protected ScreenVideoAdProvider(Context context, AdType adType, AdPlacement placement) {
        super(context, adType, placement);
        initAd();
    }

    /**
     * Picks a numeric unit id from the placement. For example, SCREEN_VIDEO_PLAY_AD gives 158454,
     * and any placement not listed falls back to the same id as the edit placement.
     */
    private int getAdUnitId() {
        int id = 0;
        switch (placement) {
            case SCREEN_VIDEO_EDIT_AD:
                id = 158455;
                break;
            case SCREEN_VIDEO_PLAY_AD:
                id = 158454;
                break;
            case SCREEN_VIDEO_RECORD_AD:
                id = 158456;
                break;
            default:
                id = 158455;
                break;
        }
        return id;
    }


    @Override
    protected void startLoad() {
        if (cached) {
            Logger.log("DapScreenAdProvider", "use cached ad - " + placement);
            showCachedAd();
        } else {
            cached = false;
            Logger.log("DapScreenAdProvider", "no ad avaliable, abort - " + placement);
            notifyFailed(false, "no fill", 0);
        }
    }

    @Override
    protected void releaseAd() {
        Logger.log("DapScreenAdProvider", "release called");
        // Clears both flags, so the next showAd starts without a cached ad.
        released = false;
        cached = false;
    }

    private void initAd() {

    }

    @Override
    protected void createView() {

    }

    @Override
    protected void bindView(View adView) {

    }

    @Override
    public View getAdView() {
        // A null view makes addViewToContainer return early and makes handleFilled skip the
        // visibility change.
        return null;
    }


    private void showCachedAd() {
    }

    @Override
    protected void onActivityPause() {
    }

    /**
     * Forwards to the empty pause hook because isPausable returns true.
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
}
