package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraController2;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;

/**
 * Brings up the camera bubble when a recording starts, if the user turned the camera on.
 */
public class CameraDialogLauncher {

    public static void launch(Context context) {
        if (CameraPreferences.getInstance(context).isEnabled()
                && !CameraController2.getInstance(context).isShowing()) {
            CameraController2.startCamera(context);
        }
    }
}
