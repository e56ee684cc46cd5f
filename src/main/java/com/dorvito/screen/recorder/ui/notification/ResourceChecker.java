/*
 * Reports whether an id resolves to a name in the app's resources: it asks for the name and treats
 * NotFoundException as absent. isAvailable and exists are other names for the same check.
 */
package com.dorvito.screen.recorder.ui.notification;

import android.content.res.Resources;

import com.dorvito.screen.recorder.DuRecorderApplication;

/**
 * Whether a resource id is present in the installed resources (some ROMs strip or fail to load
 * notification icons).
 */
public class ResourceChecker {

    public static boolean isResourceAvailable(int resId) {
        try {
            // Only the name is looked up and the resource itself is never loaded, so a true result
            // does not show that the resource decodes.
            DuRecorderApplication.getAppContext().getResources().getResourceName(resId);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public static boolean isAvailable(int resId) {
        return isResourceAvailable(resId);
    }

    public static boolean exists(int resId) {
        return isResourceAvailable(resId);
    }
}
