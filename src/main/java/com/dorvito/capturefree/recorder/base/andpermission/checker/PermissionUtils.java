/*
 * Decides whether this app holds a permission by chaining up to three checks: the runtime grant,
 * the AppOps mode and the system permission controller, each logged under the "permchk" tag.
 * isGranted runs them in that order and stops at the first refusal, and isGrantedBySpecialModel
 * adds a per-device guide check after them. The AppOps and controller lookups use reflection and
 * count as granted when the lookup throws.
 */
package com.dorvito.capturefree.recorder.base.andpermission.checker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import com.dorvito.capturefree.recorder.base.appops.PermissionOpCodes;
import com.dorvito.screen.recorder.utils.Logger;

import java.lang.reflect.Method;

class PermissionUtils {
    /**
     * Determine if the specified permission has been granted
     */
    public static boolean isGranted(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");

        // The runtime grant is checked first, and a refusal here skips both reflective lookups.
        if (!isGrantedByRuntime(context, permission))
        {
            Logger.log("permchk", "Permission <" + permission + "> is denied");
            return false;
        }
        Logger.log("permchk", "Permission <" + permission + "> is granted");
        // A permission can be granted yet have its AppOps mode switched off, so the mode is
        // checked separately.
        if (!isGrantedByAppOps(context, permission))
        {
            Logger.log("permchk", "Permission <" + permission + "> is denied by op manager");
            return false;
        }
        Logger.log("permchk", "Permission <" + permission + "> is granted by op manager");
        if (!isGrantedByController(permission))
        {
            Logger.log("permchk", "Permission <" + permission + "> is denied by permission controller");
            return false;
        }
        Logger.log("permchk", "Permission <" + permission + "> is granted by permission controller");
        return true;
    }

    /**
     * Determine if the specified permission has been granted and is also granted for the current device model.
     */
    public static boolean isGrantedBySpecialModel(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");
        // The guide is asked only after all standard checks pass, so a refusal logged here means
        // only the device-specific check failed.
        if (!isGranted(context, permission))
            return false;
        if (!com.dorvito.screen.recorder.main.miui.PermissionGuideProvider.getCurrentGuide().hasPermission(context, permission)) {
            Logger.log("permchk", "Permission <" + permission + "> is denied by special device model");
            return false;
        }
        Logger.log("permchk", "Permission <" + permission + "> is granted by special device model");
        return true;
    }

    /**
     * Determine if the specified permission has been granted by the AppOps manager
     */

    public static boolean isGrantedByAppOps(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");
        boolean ret = true;
        Object sRequestServiceObject = context.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> aClass = sRequestServiceObject.getClass();
        // A permission whose op code is zero or less skips the query and stays granted.
        int op = PermissionOpCodes.getOpCode(permission);
        try {
            if (op > 0) {
                // checkOp is found by its (op, uid, package) signature and called with the calling
                // uid and this app's package name.
                Method method = aClass.getMethod("checkOp", int.class, int.class, String.class);
                Object result = method.invoke(sRequestServiceObject,
                        op,
                        Binder.getCallingUid(),
                        context.getPackageName());
                int mode = ((Integer) result).intValue();
                // Only mode 0, AppOpsManager.MODE_ALLOWED, counts as granted; ignored, errored and
                // default modes are refused.
                ret = (mode == 0);
            }
        } catch (Exception e) {
            // Reflection failed; treat the permission as granted.
        }
        return ret;
    }

    /**
     * Check the permission through the hidden permission controller service
     */
    public static boolean isGrantedByController(String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");
        boolean ret = true;
        try {
            // ServiceManager and IPermissionController are hidden platform classes, so the
            // "permission" binder is fetched and wrapped in a controller proxy by reflection.
            Class clazzSvcManager = Class.forName("android.os.ServiceManager");
            IBinder pmBinder = (IBinder) clazzSvcManager
                    .getMethod("getService", String.class)
                    .invoke(clazzSvcManager, "permission");
            Class clazzCheckPermissionMgr = Class.forName("android.os.IPermissionController$Stub");

            Object mCheckPermissionMgr = clazzCheckPermissionMgr
                    .getMethod("asInterface", IBinder.class)
                    .invoke(clazzCheckPermissionMgr, pmBinder);

            // The controller is asked about this process's own pid and uid, and its boolean answer
            // becomes the result.
            ret = (Boolean) mCheckPermissionMgr
                    .getClass()
                    .getDeclaredMethod("checkPermission", String.class, int.class, int.class)
                    .invoke(mCheckPermissionMgr, permission, Process.myPid(), Process.myUid());
        } catch (Exception e) {
            // Reflection failed; treat the permission as granted.
        }
        return ret;
    }

    /**
     * Determine if the specified permission has been granted in android marshmallow and beyond
     */
    public static boolean isGrantedByRuntime(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");
        // On Android 6.0 and later the runtime grant comes from ContextCompat.checkSelfPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }
        // Earlier releases grant declared permissions at install time, so the runtime check
        // passes.
        return true;
    }
}
