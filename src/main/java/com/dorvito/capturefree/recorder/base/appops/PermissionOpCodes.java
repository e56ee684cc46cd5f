/*
 * Maps a runtime permission to its AppOpsManager op code, first through the platform's
 * permissionToOpCode by reflection on Android 6.0 and later, then through a small fixed table; -1
 * means no code is known.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class PermissionOpCodes {

    public static int getOpCode(String permission) {
        int opCode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method method = AppOpsManager.class.getMethod(
                        "permissionToOpCode", String.class);
                // The method is static, so the receiver passed to invoke is ignored; any
                // reflection failure leaves opCode at -1.
                opCode = (Integer) method.invoke(AppOpsManager.class, permission);
            } catch (Exception e) {
                // falls back to the fixed op codes below
            }
        }

        if (opCode < 0) {
            opCode = getFallbackOpCode(permission);
        }
        return opCode;
    }

    private static int getFallbackOpCode(String permission) {
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO))
            return 27; // AppOpsManager.OP_RECORD_AUDIO
        else if (TextUtils.equals(permission, Manifest.permission.CAMERA))
            return 26; // AppOpsManager.OP_CAMERA

        // Permissions other than the two handled here stay at -1.
        return -1;
    }

}
