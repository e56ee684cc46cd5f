/*
 * Holds one recommended app parsed from a promotion card's extra block: icon, title, description,
 * package name, ad-mark flag and jump action. isAvailable decides whether the card may be shown,
 * and toString builds a debug string.
 */
package com.dorvito.screen.recorder.main.scene.promotion.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.utils.PackageUtils;

public class AppRecommendInfo {

    // Only shown when every field is present and the recommended app is not installed yet
    public boolean isAvailable(Context context) {
        return icon != null
                && title != null
                && shortDesc != null
                && jump != null
                && pkgName != null
                && !PackageUtils.isAppInstalled(context, pkgName);
    }

    @Override
    public String toString() {
        // Joins label and value pairs into one CharSequence; a null jump prints as "null" instead
        // of calling its toString.
        return TextUtils.concat("icon:",
                icon, "\n title:",
                title, "\n shortDesc:",
                shortDesc, "\n pkgName", pkgName,
                "\n showAdMark", String.valueOf(showAdMark),
                "\n jump:", jump == null ? "null" : jump.toString())
                .toString();
    }

    public String icon;
    public String title;
    public String shortDesc;
    public String pkgName;
    public boolean showAdMark;
    public ActionIntentFactory.ActionData jump;
}
