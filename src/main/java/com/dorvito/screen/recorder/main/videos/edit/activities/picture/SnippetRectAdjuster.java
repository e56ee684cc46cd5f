/*
 * Turns each clip's normalized centre, width ratio and aspect ratio into a pixel rect, lets
 * DecorLayoutUtils keep it inside the frame for the clip's rotation, and writes back only the new
 * centre as fractions.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvito.screen.recorder.main.videos.edit.activities.decor.DecorLayoutUtils;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;

import java.util.List;

/**
 * Adjust snippet rect
 */

public class SnippetRectAdjuster {
    public static void adjustRects(Context context, List<EditProject.ClipInfo> clips, int width, int height) {
        if (clips == null || clips.isEmpty()) {
            return;
        }

        Rect area = new Rect(0,0, width, height);
        RectF rect = new RectF();
        for (EditProject.ClipInfo info : clips) {
            float centerX = info.centerX * width;
            float centerY = info.centerY * height;
            float display = info.widthRatio * width;
            float left = centerX - display / 2;
            float right = centerX + display / 2;
            // Height is the display width divided by the aspect ratio: in a 1000x500 frame, centre
            // 0.5 and 0.5, width ratio 0.4 and aspect 2 give 300..700 by 150..350.
            float up = centerY - (display / info.aspectRatio / 2);
            float down = centerY + (display / info.aspectRatio / 2);
            rect.set(left, up, right, down);
            DecorLayoutUtils.keepDecorInArea(context, rect, info.rotation, area);
            info.centerX = rect.centerX() / width;
            info.centerY = rect.centerY() / height;
        }
    }
}
