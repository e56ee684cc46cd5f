package com.dorvito.capturefree.recorder.base.andpermission;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.andpermission.checker.AppPermissionChecker;
import com.dorvito.capturefree.recorder.base.andpermission.checker.PermissionChecker;
import com.dorvito.capturefree.recorder.base.andpermission.source.ContextPermissionSource;
import com.dorvito.capturefree.recorder.base.andpermission.source.PermissionSource;

/**
 * Static entry points for building permission requests and checking permission state.
 */
public class AndPermission {

    /**
     * One shared checker, used by checkPermissions for every context.
     */
    private static final PermissionChecker permissionChecker = new AppPermissionChecker();

    /**
     * New permission request with context.
     *
     * @param context {@link Context}.
     * @return {@link PermissionRequest}.
     */
    public static PermissionRequest with(Context context) {
        return new PermissionRequest(new ContextPermissionSource(context));
    }

    /**
     * Check the permissions against the context's permission source.
     *
     * @param context     {@link Context}.
     * @param permissions need check permissions.
     * @return true when every permission is authorized, false if one is not.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        return !hasPermissionsWith(new ContextPermissionSource(context), permissions);
    }

    /**
     * Check whether the permissions are authorized.
     *
     * @param source      {@link PermissionSource}.
     * @param permissions need check permissions.
     * @return one of the permissions is not authorized, returns true, otherwise it returns false.
     */
    private static boolean hasPermissionsWith(PermissionSource source, String... permissions) {
        // Returns true at the first permission not granted, so true means at least one is missing;
        // an empty list returns false.
        for (String permission : permissions) {
            if (!source.isGranted(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see PermissionChecker#hasPermissions(Context, String...)
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        // True means every permission passed all of AppPermissionChecker's checks.
        return permissionChecker.hasPermissions(context, permissions);
    }

}
