/*
 * Gives a request the context it starts from and a way to check whether a permission is granted.
 */
package com.dorvito.capturefree.recorder.base.andpermission.source;

import android.content.Context;

/**
 * Where a permission request starts from and is checked against.
 */
public interface PermissionSource {

    Context getContext();

    /**
     * True when the permission is granted to this app at runtime.
     */
    boolean isGranted(String permission);
}
