/*
 * Starts the camera bubble only when the camera preference is on and the bubble is not already
 * showing; startCamera sets that preference again, then shows the single holder's window.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;

/**
 * Brings up the camera bubble when a recording starts, if the user turned the camera on.
 */
public class CameraDialogLauncher {

    public static void launch(Context context) {
        if (CameraPreferences.getInstance(context).isEnabled()
                && !CameraWindowController.getInstance(context).isShowing()) {
            CameraWindowController.startCamera(context);
        }
    }
}
