/*
 * Owns a lazily created singleton CameraFloatingWindow and the static entry points that start and
 * stop the camera bubble. startCamera sets the enabled preference and shows the window at the
 * stored position, or at the default offset when none is stored. stopCamera clears the preference,
 * stores -1 for both coordinates and drops the singleton. A drag listener saves the window
 * position whenever a drag ends. While the window is shown, a local broadcast receiver answers
 * camera errors by requesting the camera permission.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;

public class CameraWindowController {
    private CameraFloatingWindow window;
    private Context context;
    private static CameraWindowController instance;

    private CameraWindowController(Context context) {
        // Only the application context is kept, because the static instance can outlive the
        // caller's context.
        this.context = context.getApplicationContext();
        window = new CameraFloatingWindow(context);
        SizeChangeListener dragger = new SizeChangeListener();
        dragger.setWindow(window);
        dragger.setAutoResize(false);
        window.setDragListener(dragger);
    }

    /**
     * Builds the instance on the first call; later calls ignore the context argument.
     */
    public static CameraWindowController getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraWindowController.class) {
                if (instance == null) {
                    instance = new CameraWindowController(context);
                }
            }
        }
        return instance;
    }

    /**
     * camera no longer be used
     */
    public static void release() {
        // Dismisses the window and unregisters the receiver before dropping the instance, so the
        // next getInstance builds a fresh window.
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    public static void startCamera(Context context) {
        CameraPreferences.getInstance(context).setEnabled(true);
        CameraWindowController.getInstance(context).show();
    }

    public static void stopCamera() {
        CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).setEnabled(false);
        // Storing -1 for both values marks the position as unset, and show() turns that into the
        // default offset.
        saveWindowSize(-1, -1);
        release();
    }

    public void show() {
        registerCameraReceiver();
        Pair<Integer, Integer> pair = loadWindowSize();
        // A negative value in either coordinate counts as unset, so the window returns to its
        // default offset.
        if (pair.first < 0 || pair.second < 0) {
            window.resetWindowSize();
        } else {
            window.setPosition(pair.first, pair.second);
        }
        window.show();
    }

    public void hide() {
        window.hideCamera();
    }

    public void dismiss() {
        // The receiver is unregistered even when the window was not showing.
        if (isShowing()) {
            window.dismiss();
        }
        unregisterCameraReceiver();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void setOrientation(int value) {
        window.onScreenOrientationChanged(value);
    }

    /**
     * Called by the drag listener with the window's x and y, which are stored as the position
     * preferences that show() restores.
     */
    static void saveCameraSize(int width, int height) {
        saveWindowSize(width, height);
    }

    private static void saveWindowSize(int width, int height) {
        CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).setPositionX(width);
        CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).setPositionY(height);
    }

    /**
     * Returns the stored x and y as a pair; show() treats a negative value as unset.
     */
    private static Pair<Integer, Integer> loadWindowSize() {
        Pair<Integer, Integer> pair = new Pair<>(
                CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).getPositionX(),
                CameraPreferences.getInstance(DuRecorderApplication.getAppContext()).getPositionY());
        return pair;
    }

    /**
     * When a drag ends, stores the window's position through saveCameraSize.
     */
    class SizeChangeListener extends FloatingWindow.DragListener {
        @Override
        public void onDragEnd() {
            saveCameraSize(window.getX(), window.getY());
        }
    }

    private void registerCameraReceiver() {
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(cameraStateReceiver, filter);
    }

    private void unregisterCameraReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cameraStateReceiver);
    }

    private BroadcastReceiver cameraStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                return;
            }
            String status = intent.getStringExtra("state");
            // A camera error triggers a permission request. Granting restarts the camera; denial
            // stops it and clears the saved values. With the permission already held the camera
            // itself failed (none there, or busy), and restarting it would fail again in a loop.
            if (TextUtils.equals(status, "state_error") && !com.dorvito.capturefree.recorder.base.andpermission
                    .AndPermission.hasPermissions(context, android.Manifest.permission.CAMERA)) {
                // The request uses the controller's application context, not the receiver's
                // context.
                PermissionRequester.request(CameraWindowController.this.context, (granted) -> {
                    if (granted) {
                        startCamera(DuRecorderApplication.getAppContext());
                    } else {
                        stopCamera();
                    }
                }, "all_camera", false, new String[]{android.Manifest.permission.CAMERA});
            }
        }
    };
}
