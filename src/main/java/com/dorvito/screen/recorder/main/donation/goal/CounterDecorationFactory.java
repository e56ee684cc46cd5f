/*
 * Builds a GoalDecoration that draws a RankOverlay whose bitmap size comes from the saved bubble
 * width and donation component height. It places the decoration at the saved info rect for the
 * current orientation. The orientation condition is combined with YoutubeRecordingCondition.
 * Because the cycle is 50, the content is redrawn on a 50 ms timer instead of on change events.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.dorvito.screen.recorder.main.donation.overlay.CompositeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.LandscapeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.PortraitCondition;
import com.dorvito.screen.recorder.main.donation.overlay.RankOverlay;
import com.dorvito.screen.recorder.main.donation.overlay.YoutubeRecordingCondition;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

/**
 * GoalDecoration factory
 */
public class CounterDecorationFactory {
    public static GoalDecoration create(Context context, Point frame, boolean land) {
        int width_px = LiveToolsPrefs.getInstance(context).getBubbleWidth(context);
        int height_px = LiveToolsPrefs.getInstance(context).getDonationComponentHeight(context);
        // This is the bitmap aspect ratio, used below to keep the on-screen box proportional to
        // the bitmap.
        float width_ratio = width_px / (float) height_px;
        int min = Math.min(frame.x, frame.y);
        float ratio = (float) Math.max(frame.x, frame.y) / min;
        Point temp = DeviceRomUtils.getRealDisplaySize(context);
        // Width is a fraction of the longer screen side, and height is derived so the box keeps
        // the bitmap's aspect inside the frame. For example, a 300x100 bitmap on a 1920 screen
        // gives width 0.15625. A 1280x720 frame (ratio 1.778) then gives heihgt 0.15625*1.778/3 ≈
        // 0.0926.
        float width = width_px / (float) Math.max(temp.x, temp.y);
        float heihgt = width * ratio / width_ratio;
        RankOverlay overlay = new RankOverlay(context, width_px, height_px);
        RectF rect;
        if (land) {
            rect = LiveToolsPrefs.getInstance(context).getInfoRect(true);
        } else {
            rect = LiveToolsPrefs.getInstance(context).getInfoRectAlt(true);
        }
        // The rect supplies only the top-left corner; adding half the size converts it to the
        // center that GoalDecoration expects.
        return new GoalDecoration(rect.left + width / 2, rect.top + heihgt / 2, width_px, height_px, width, heihgt,
                new CompositeCondition(land ? LandscapeCondition.getInstance() : PortraitCondition.getInstance(), YoutubeRecordingCondition.getInstance()),
                overlay, 50);
    }
}
