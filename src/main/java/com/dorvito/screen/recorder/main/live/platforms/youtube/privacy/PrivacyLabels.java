/*
 * Picks the display label for a privacy value: private and unlisted each get their own string
 * resource, and any other value, including null, gets a third.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.privacy;

import android.content.Context;

import appstacks.message.R;

public final class PrivacyLabels {

    public static String getPrivacyLabel(Context context, String privacy) {
        return "private".equals(privacy) ? context.getString(R.string.TextAppearance_AppCompat_Widget_ActionMode_Title) :
                "unlisted".equals(privacy) ? context.getString(R.string.TextAppearance_MaterialComponents_Headline1) : context.getString(R.string.TextAppearance_AppCompat_Widget_Button);
    }
}
