/*
 * Builds a GoalDecoration for a MessageRemindOverlay that spans the longer screen side. Its height
 * is read from the prefs for the orientation, and it is always centered horizontally. Its vertical
 * center comes from the reward info rect, with special handling for -1 values. The decoration is
 * event-driven (cycle 0), and its condition pairs orientation with YoutubeAudioCondition.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.dorvito.screen.recorder.main.donation.overlay.CompositeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.LandscapeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.MessageRemindOverlay;
import com.dorvito.screen.recorder.main.donation.overlay.PortraitCondition;
import com.dorvito.screen.recorder.main.donation.overlay.YoutubeAudioCondition;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

/**
 * GoalDecoration factory
 */
public class ProgressDecorationFactory {
    public static GoalDecoration create(Context context, Point frame, boolean land) {
        int min = Math.min(frame.x, frame.y);
        float ratio = (float) Math.max(frame.x, frame.y) / min;
        Point temp = DeviceRomUtils.getRealDisplaySize(context);
        int max = Math.max(temp.x, temp.y);
        int height = LiveToolsPrefs.getInstance(context).getHeightForOrientation(land);
        MessageRemindOverlay overlay = new MessageRemindOverlay(context, max, height, land);
        // max/max is always 1, so the decoration takes the full width fraction.
        float width = max / (float) max;       // scale
        // This reduces to ratio*height/max. For example, max 1920, height 200 and a 1920x1080
        // frame give 1.778/9.6 ≈ 0.185.
        float heihgt = width * ratio / (max / (float) height);

        RectF rect;
        if (land) {
            rect = LiveToolsPrefs.getInstance(context).getRewardInfoRect(true);
        } else {
            rect = LiveToolsPrefs.getInstance(context).getRewardInfoRectAlt(true);
        }
        float centerY = rect.top + heihgt / 2;
        // If all four sides are -1, the decoration is centered at 0.5. If right and top are both
        // set, it is pinned to the top with centerY heihgt/2. Only otherwise does rect.top place
        // it.
        if (rect.left == -1 && rect.top == -1 && rect.right == -1 && rect.bottom == -1) {
            centerY = 0.5F;
        } else if (rect.right != -1 && rect.top != -1) {
            centerY = heihgt / 2;
        }
        // width/2 is always 0.5, so the rect never shifts the decoration horizontally.
        return new GoalDecoration(width / 2, centerY, max, height, width, heihgt,
                new CompositeCondition(land ? LandscapeCondition.getInstance() : PortraitCondition.getInstance(), YoutubeAudioCondition.getInstance()),
                overlay, 0);
    }

}
