/*
 * Maps a privacy value to a display string resource.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.model;

import android.content.Context;

import appstacks.message.R;

public final class PrivacyLabels {

    public static String getPrivacyLabel(Context context, String privacy) {
        // Calling equals on the literals makes a null privacy safe. ALL_FRIENDS,
        // FRIENDS_OF_FRIENDS and SELF each get their own resource, and any other value, null
        // included, gets the last one.
        if ("ALL_FRIENDS".equals(privacy)) {
            return context.getString(R.string.Widget_AppCompat_Light_ActionBar_TabText);
        } else if ("FRIENDS_OF_FRIENDS".equals(privacy)) {
            return context.getString(R.string.Widget_AppCompat_Light_ActionBar_TabText_Inverse);
        } else if ("SELF".equals(privacy)) {
            return context.getString(R.string.Widget_AppCompat_Light_ActionBar_TabView);
        }
        return context.getString(R.string.TextAppearance_AppCompat_Widget_Button);
    }
}
