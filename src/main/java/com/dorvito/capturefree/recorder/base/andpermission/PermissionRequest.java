/*
 * Builds a permission request around a PermissionSource and passes that source to a
 * RequestHandler. When the class loads it picks one app-ops handler and one runtime handler by SDK
 * level and keeps them in static fields shared by every request.
 */
package com.dorvito.capturefree.recorder.base.andpermission;

import android.os.Build;

import com.dorvito.capturefree.recorder.base.andpermission.appops.DefaultAppOpsHandler;
import com.dorvito.capturefree.recorder.base.andpermission.appops.OreoAppOpsHandler;
import com.dorvito.capturefree.recorder.base.andpermission.request.RequestHandler;
import com.dorvito.capturefree.recorder.base.andpermission.runtime.LegacyRuntimeHandler;
import com.dorvito.capturefree.recorder.base.andpermission.runtime.MarshmallowRuntimeHandler;
import com.dorvito.capturefree.recorder.base.andpermission.source.PermissionSource;

public class PermissionRequest {
    private static AppOpsHandler appOpsHandler;
    private static RuntimeHandler runtimeHandler;

    static {
        // Android 8.0 (O) and later get the Oreo app-ops handler; older releases get the default
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appOpsHandler = new OreoAppOpsHandler();
        } else {
            appOpsHandler = new DefaultAppOpsHandler();
        }
        // Android 6.0 (M) is where runtime permission grants begin, so the runtime handlers split
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runtimeHandler = new MarshmallowRuntimeHandler();
        } else {
            runtimeHandler = new LegacyRuntimeHandler();
        }
    }

    private PermissionSource source;

    PermissionRequest(PermissionSource source) {
        this.source = source;
    }


    /**
     * Create the request handler.
     *
     * @return {@link RequestHandler}.
     */
    public RequestHandler runtime() {
        // Each call makes a new handler over the same source.
        return new RequestHandler(source);
    }

    public interface RuntimeHandler {
    }

    public interface AppOpsHandler {
    }

}
