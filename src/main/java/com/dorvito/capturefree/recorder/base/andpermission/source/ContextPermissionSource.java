/*
 * Checks permissions and supplies the start context from whatever context it is given.
 */
package com.dorvito.capturefree.recorder.base.andpermission.source;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * A permission source on any context: an activity, a service or the application.
 */
public class ContextPermissionSource implements PermissionSource {

    private final Context context;

    public ContextPermissionSource(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isGranted(String permission) {
        // ContextCompat reports the install-time grant below API 23 and the runtime grant from API
        // 23 on.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
