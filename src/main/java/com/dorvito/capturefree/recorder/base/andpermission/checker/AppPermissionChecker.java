/*
 * Reports whether every given permission is granted, sending RECORD_AUDIO through the extra
 * device-model check and all others through the standard checks.
 */
package com.dorvito.capturefree.recorder.base.andpermission.checker;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class AppPermissionChecker implements PermissionChecker {

    @Override
    public boolean hasPermissions(Context context, String... permissions) {
        return hasAllPermissions(context, Arrays.asList(permissions));
    }

    public boolean hasAllPermissions(Context context, List<String> permissions) {
        // Stops at the first refused permission; an empty list returns true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermission(Context context, String permission) {
        // A null name is compared without error here but then makes PermissionUtils throw
        // IllegalArgumentException.
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO))
            return PermissionUtils.isGrantedBySpecialModel(context, permission);
        return PermissionUtils.isGranted(context, permission);
    }

}
