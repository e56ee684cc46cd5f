/*
 * Decides which floating-window guide bubbles to show and shows them together in one shared popup.
 * showGuides reads preference flags and whether the app was updated, creates a GuideBubbleWindow
 * held in a static field, and posts a task that runs 200 ms later on the main thread. That task
 * adds one item per enabled guide, anchored at a view from the GuideViewProvider, marks each added
 * guide in preferences so it is not offered again, and then shows the popup. dismissGuides
 * dismisses and clears the static popup. If it runs before the delayed task, that task finds null
 * and shows nothing.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import appstacks.message.R;

import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUpdateUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

public class FloatingWindowGuideManager {

    /**
     * Shared between the delayed task in showGuides and dismissGuides. Each showGuides call that
     * finds a guide to show replaces it.
     */
    private static GuideBubbleWindow guidePopup;

    public static void showGuides(Context context, final FloatingWindowGuideManager.GuideViewProvider viewProvider) {
        // Only the screenshot guide and the live-start guide depend on the app having been
        // updated. The coin guide and the live-flow guide ignore it.
        final boolean versionUpdated = PackageUpdateUtils.hasAppBeenUpdated(PackageUtils.getPackageInfo(context));
        final boolean coinGuide = AppPreferences.getInstance(context).isShowCoinGuide();
        final boolean screenshotGuide = AppPreferences.getInstance(context).isNotifyStartGuideShown() && versionUpdated;
        final boolean liveStartGuide = AppPreferences.getInstance(context).isNslgcPending() && versionUpdated;
        final boolean liveFlowGuide = AppPreferences.getInstance(context).isLgfssEnabled() && !AppPreferences.getInstance(context).isDlgfssEnabled();
        // When no guide applies, no popup is created and any popup already held stays untouched.
        if (coinGuide || screenshotGuide || liveStartGuide || liveFlowGuide) {
            guidePopup = new GuideBubbleWindow(context);
            // The four flags are captured before the delay, so preference changes during the 200
            // ms do not change which items are added.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The static field is read once here. If dismissGuides cleared it during the
                // delay, nothing is added or shown.
                GuideBubbleWindow popup = guidePopup;
                if (popup == null) {
                    return;
                }
                if (coinGuide) {
                    popup.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                            .text(context.getResources().getString(R.string.Widget_MaterialComponents_Toolbar))
                            .gravity(Gravity.TOP)
                            .anchor(viewProvider.getCoinAnchor())
                            .build());
                    // The coin flag is cleared right after its item is added, so the coin guide
                    // appears at most once.
                    AppPreferences.getInstance(context).disableShowCoinGuide();
                }
                if (screenshotGuide) {
                    popup.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                            .text(context.getResources().getString(com.dorvito.capturefree.recorder.R.string.durec_screenshot_change_location))
                            .gravity(Gravity.LEFT)
                            .anchor(viewProvider.getScreenshotAnchor())
                            .build());
                    AppPreferences.getInstance(context).markNotifyStartGuideShown();
                }
                // The live-start and live-flow guides are exclusive. When both apply, only the
                // live-start item is added.
                if (liveStartGuide) {
                    popup.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                            .text(context.getResources().getString(com.dorvito.capturefree.recorder.R.string.durec_guide_start_live_text))
                            .gravity(Gravity.BOTTOM)
                            .anchor(viewProvider.getLiveAnchor())
                            .build());
                    AppPreferences.getInstance(context).markNslgcDone();
                } else if (liveFlowGuide) {
                    showLiveGuide(context, viewProvider, popup);
                }
                // show() is called even when showLiveGuide declined to add its item.
                popup.show();
            }, 200);
        }
    }

    /**
     * Adds the live guide only in portrait and only when the live anchor's bottom edge lies above
     * three quarters of the screen height. For example, with a screen height of 1920 the limit is
     * 1920/4*3 = 1440, so an anchor at y=1300 with height 150 (bottom at 1450) is skipped.
     * markDlgfssDone runs only after the item is added, so a skipped guide is considered again on
     * the next call.
     */
    private static void showLiveGuide(final Context context, final FloatingWindowGuideManager.GuideViewProvider viewProvider, final GuideBubbleWindow popup) {
        int screenHeight = DeviceRomUtils.getScreenHeight(context);
        int screenWidth = DeviceRomUtils.getScreenWidth(context);
        // A square screen is treated like landscape and skipped.
        if (screenWidth >= screenHeight) {
            Logger.log("FloatingWindowGuideManager", "横屏下不显示");
            return;
        }
        View liveAnchor = viewProvider.getLiveAnchor();
        // The position is in screen coordinates, so it is compared against the full screen height.
        Point p = WindowGeometry.getViewPosition(liveAnchor);
        if (p.y + liveAnchor.getHeight() >= screenHeight / 4 * 3) {
            Logger.log("FloatingWindowGuideManager", "直播按钮位置不正确，不满足老用户直播引导弹出位置");
            return;
        }
        popup.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(context.getResources().getString(com.dorvito.capturefree.recorder.R.string.durec_live_guide_text_new))
                .gravity(Gravity.BOTTOM)
                .anchor(viewProvider.getLiveAnchor())
                .build());
        AppPreferences.getInstance(context).markDlgfssDone();
    }

    /**
     * Does nothing when no popup is held. Clearing the field also makes a still-pending delayed
     * task exit without showing anything.
     */
    public static void dismissGuides() {
        if (guidePopup != null) {
            guidePopup.dismiss();
            guidePopup = null;
        }
    }

    /**
     * The anchors are requested inside the delayed task, so the views are looked up 200 ms after
     * showGuides is called, not at the moment of the call.
     */
    interface GuideViewProvider {
        View getScreenshotAnchor();
        View getLiveAnchor();
        View getCoinAnchor();
    }
}
