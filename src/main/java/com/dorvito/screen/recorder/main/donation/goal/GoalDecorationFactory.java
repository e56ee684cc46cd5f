/*
 * Builds a GoalDecoration for the live goal view. It creates a LiveGoalViewGroup styled by the
 * live version code and lays it out at its natural size, which becomes the bitmap size. It scales
 * the on-screen size against the longer screen side and positions the decoration at the saved goal
 * rect for the orientation. The cycle of 0 makes the decoration event-driven, and its condition
 * pairs orientation with LiveDonationCondition.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.dorvito.screen.recorder.main.donation.overlay.CompositeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.GoalOverlay;
import com.dorvito.screen.recorder.main.donation.overlay.LandscapeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.LiveDonationCondition;
import com.dorvito.screen.recorder.main.donation.overlay.PortraitCondition;
import com.dorvito.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * GoalDecoration factory
 */
public class GoalDecorationFactory {
    public static GoalDecoration create(Context context, Point frame, boolean land) {
        LiveGoalViewGroup view = new LiveGoalViewGroup(context);
        view.setStyle(YouTubeLiveSettings.getInstance(context).getLiveVersionCode());
        // UNSPECIFIED specs let the view choose its own size, and the layout call that follows is
        // what makes getWidth and getHeight return that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        int w = view.getWidth();
        int h = view.getHeight();
        Point point = DeviceRomUtils.getRealDisplaySize(context);
        int max = Math.max(point.x, point.y);
        float ratio = (float) Math.max(frame.x, frame.y) / Math.min(frame.x, frame.y);
        // For example, with w=400, h=200 and a longer side of 2340, width is 0.1709. A 1920x1080
        // frame (ratio 1.778) then gives heihgt 0.1709*1.778/2 ≈ 0.152.
        float width = w / (float) max;   // scale
        float heihgt = width * ratio / (w / (float) h);
        RectF rect;
        if (land) {
            rect = LiveToolsPrefs.getInstance(context).getGoalRect(true);
        } else {
            rect = LiveToolsPrefs.getInstance(context).getGoalRectAlt(true);
        }

        Logger.log("goalDecoration landscape:", land + ",goal rect:" + rect);
        GoalOverlay overlay = new GoalOverlay(context, view);
        // Passing 0 as the cycle means redraws happen only when the overlay or the condition
        // reports a change.
        return new GoalDecoration(rect.left + width / 2, rect.top + heihgt / 2, w, h, width, heihgt,
                new CompositeCondition(land ? LandscapeCondition.getInstance() : PortraitCondition.getInstance(), LiveDonationCondition.getInstance()),
                overlay, 0);
    }


}
