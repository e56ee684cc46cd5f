package com.dorvito.capturefree.recorder.base.andpermission.checker;

import android.content.Context;

/**
 * <p>Permission checker.</p>
 */
public interface PermissionChecker {

    /**
     * Check whether the permissions are authorized.
     *
     * @param context     {@link Context}.
     * @param permissions need to check permissions.
     * @return true if all is granted, otherwise false.
     */
    boolean hasPermissions(Context context, String... permissions);

}
