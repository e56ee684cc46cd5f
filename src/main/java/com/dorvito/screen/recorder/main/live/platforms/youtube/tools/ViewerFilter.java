/*
 * Tests a viewer-filter string against the literals "all" and "others"; null or empty input yields
 * false from both checks.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.tools;

import android.text.TextUtils;

public class ViewerFilter {

    public static boolean isAllViewers(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return false;
        }
        return TextUtils.equals(filter, "all");
    }

    public static boolean isOtherViewers(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return false;
        }
        return TextUtils.equals(filter, "others");
    }
}
