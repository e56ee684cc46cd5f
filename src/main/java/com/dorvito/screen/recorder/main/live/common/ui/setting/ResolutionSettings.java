/*
 * Helpers for the live resolution setting. One lists resolution labels from highest to lowest, one
 * picks a default label from the screen's shorter edge, and one shows labels in a titled list
 * dialog. The list and the default both read screen size from the application context, so they
 * need no Context argument.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting;

import android.content.Context;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.ArrayList;
import java.util.List;

public class ResolutionSettings {

    public static void showResolutionDialog(Context context, List<String> items, String summary, ListDialog.OnItemClickListener<ListDialogHelper.ListItem> callback) {
        new ListDialogHelper.Builder()
                .setCallback(callback)
                .setItems(items)
                .setSummary(summary)
                .setTitle(context.getString(R.string.durec_live_resolution))
                .build(context)
                .show();
    }

    /**
     * With high false, the list is 720p down to 240p. With high true, 1080p is added on top, and
     * 1440p above that only when the shorter edge exceeds 1080. For example, a 1440x2560 screen
     * yields 1440p, 1080p, 720p, 480p, 360p, 240p.
     */
    public static List<String> buildResolutions(boolean high) {
        List<String> list = new ArrayList<>();

        if (high) {
            int minEdge = Math.min(DeviceRomUtils.getScreenHeight(DuRecorderApplication.getAppContext()),
                    DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext()));

            if (minEdge > 1080) {
                list.add("1440p");
            }
            list.add("1080p");
        }

        list.add("720p");
        list.add("480p");
        list.add("360p");
        list.add("240p");
        return list;
    }

    // Picks the preset that fits the shorter screen edge.
    public static String getDefaultResolution() {
        int minEdge = Math.min(DeviceRomUtils.getScreenHeight(DuRecorderApplication.getAppContext()),
                DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext()));

        // The thresholds are inclusive, and the default never goes above the 720p preset. For
        // example, a 1080x1920 screen gives 720p and a 400x800 screen gives 360p.
        if (minEdge >= 720) {
            return EncoderConfig.preset720p().resolution.label;
        } else if (minEdge >= 480) {
            return EncoderConfig.preset480p().resolution.label;
        } else if (minEdge >= 360) {
            return EncoderConfig.preset360p().resolution.label;
        } else {
            return EncoderConfig.preset240p().resolution.label;
        }
    }
}
