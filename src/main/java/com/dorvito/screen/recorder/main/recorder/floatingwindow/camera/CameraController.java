/*
 * Shows a live preview from the legacy android.hardware.Camera inside a TextureView, picking the
 * front or back camera by facing. open() either starts at once when the surface is ready or waits
 * for surfaceTextureListener; the real open runs on a background thread in doOpenCamera, which
 * checks the CAMERA permission, opens the device, sizes the picture and preview buffers and starts
 * the preview. The closed flag is guarded by the instance lock so that close() wins over an open
 * still in flight, since a camera obtained after close is released at once. State is reported both
 * to the optional CameraCallback and as a local broadcast with a "state" extra, and applyTransform
 * rotates and scales the TextureView matrix so the preview fills the view.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.screen.recorder.main.recorder.permission.TransparentActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController {

    /**
     * onError, onReleased, onSwitching and onPreviewStarted are posted with
     * ThreadUtils.runOnUiThread, while onOpened is posted with ThreadUtils.postDelayed after 150
     * ms.
     */
    public interface CameraCallback {
        void onOpened();
        void onError();
        void onReleased();
        void onSwitching();
        void onPreviewStarted();
    }

    private Context context;
    private final TextureView textureView;
    private boolean frontFacing;
    /**
     * Stays -1 when no camera has the requested facing; open() then reports an error without
     * trying to open anything.
     */
    private int cameraId = -1;

    private Camera camera;
    /**
     * Read and written only under the instance lock, because close() runs on the caller's thread
     * while the open finishes on a background thread.
     */
    private boolean closed;
    private Camera.Parameters cameraParameters;

    /**
     * Null until the first successful configureParameters, and refreshTransform and applyTransform
     * do nothing while it is null.
     */
    private Camera.Size previewSize;
    private CameraCallback listener;

    public CameraController(Context context, TextureView textureView, boolean frontFacing) {
        this.context = context;
        this.textureView = textureView;
        cameraId = findCameraId(frontFacing);
        this.frontFacing = frontFacing;
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 if none matches or if
     * querying camera info throws.
     */
    private int findCameraId(boolean frontFacing) {
        int cid = -1;
        try {
            int ncam = Camera.getNumberOfCameras();
            for (int i = 0; i < ncam; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == (frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    cid = i;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return cid;
    }

    public void setListener(CameraCallback callback) {
        listener = callback;
    }

    /**
     * The rotation is a Surface.ROTATION_* constant as mapped by getDegrees; the call does nothing
     * until a camera is open and a preview size is chosen.
     */
    public void setDisplayRotation(int rotation) {
        applyTransform(rotation, textureView.getWidth(), textureView.getHeight());
    }

    public void open() {
        synchronized (this) {
            // Cleared before anything else so that an earlier close() does not make the coming
            // background open release its camera.
            closed = false;
        }
        if (cameraId < 0) {
            notifyError();
            return;
        }

        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight(), false);
        } else {
            // The open is deferred to onSurfaceTextureAvailable, which calls openCamera with the
            // surface's own size.
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public void close() {
        // Removing the listener first stops a surface that becomes available later from reopening
        // the camera after close.
        textureView.setSurfaceTextureListener(null);
        synchronized (this) {
            closed = true;
        }
        closeCamera(true);
    }


    public void switchCamera() {
        if (!textureView.isAvailable()) {
            notifyError();
            return;
        }

        // closeCamera(false) skips the closing/closed notifications, and opening with switching
        // true reports onPreviewStarted instead of onOpened, so listeners only see the switch.
        notifySwitching();
        closeCamera(false);
        frontFacing = !frontFacing;
        cameraId = findCameraId(frontFacing);
        openCamera(textureView.getWidth(), textureView.getHeight(), true);
    }


    private void openCamera(final int width, final int height, final boolean switching) {
        // The state_opening broadcast is sent only for a fresh open, not for a switch.
        if (!switching) notifyOpening();
        // When either DeviceRomUtils check is true, the open is handed to
        // TransparentActivity.startWithDelay with a 500 ms delay instead of running directly.
        if (DeviceRomUtils.isOppo() || DeviceRomUtils.isFlyme()) {
            final Runnable openTask = new Runnable() {
                @Override
                public void run() {
                    doOpenCamera(width, height, switching);
                }
            };
            TransparentActivity.startWithDelay(context, openTask, 500);
        } else {
            doOpenCamera(width, height, switching);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.debug("cie", "onSurfaceTextureAvailable " + width + " " + height);
            openCamera(width, height, false);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.debug("cie", "onSurfaceTextureSizeChanged " + width + " " + height);
            // A size change only re-applies the view transform; the camera is not reopened.
            refreshTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.debug("cie", "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void doOpenCamera(final int width, final int height, final boolean switching) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger.debug("cie", "Camera open....");
                try {
                    // A missing permission reports an error but throws nothing, so nothing is sent
                    // to Analytics.
                    if (!AndPermission.hasPermissions(context, Manifest.permission.CAMERA)) {
                        notifyError();
                        return;
                    }
                    SurfaceTexture texture = textureView.getSurfaceTexture();
                    if (texture == null)
                        throw new RuntimeException("texture is null");
                    // Camera.open can block, which is why the whole open runs through
                    // ThreadUtils.runInBackground.
                    Camera opened = Camera.open(cameraId);
                    synchronized (CameraController.this) {
                        // close() ran while Camera.open was blocking, so the new camera is
                        // released here and no callback is sent.
                        if (closed) {
                            if (opened != null) {
                                opened.release();
                            }
                            return;
                        }
                        camera = opened;
                    }
                    if (camera == null)
                        throw new RuntimeException("camera is null");
                    startPreview(texture, width, height);
                    if (switching) {
                        notifyPreviewStarted();
                    } else {
                        notifyOpened();
                    }
                    Logger.debug("cie", "Camera open over....");
                } catch (Exception e) {
                    Analytics.reportException("camera_err", e);
                    notifyError();
                }
            }
        });
    }

    /**
     * Chooses picture and preview sizes that match the aspect ratio of the largest supported
     * picture and stay within the display size, capped at 1920x1080. For example, with display
     * rotation 0 and sensor orientation 90 the dimensions are swapped: a 300x400 view asks for
     * 400x300, and a 1080x1920 display gives bounds of 1920x1080.
     */
    private void configureParameters(int width, int height) {
        cameraParameters = camera.getParameters();

        cameraParameters.setPictureFormat(ImageFormat.JPEG);
        // The largest picture by area sets the aspect ratio that both the picture and the preview
        // choices must match.
        Camera.Size largestPicture = Collections.max(
                cameraParameters.getSupportedPictureSizes(),
                new SizeAreaComparator());

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        boolean swappedDimensions = false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int sensorOrientation;
        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
        } catch (Exception e) {
        }
        // If getCameraInfo threw, orientation keeps its default of 0, so dimensions are swapped
        // only for display rotations 90 and 270.
        sensorOrientation = cameraInfo.orientation;

        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Logger.warn("cie", "Display rotation is invalid: " + displayRotation);
        }
        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;

        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }

        if (maxPreviewWidth > 1920) {
            maxPreviewWidth = 1920;
        }

        if (maxPreviewHeight > 1080) {
            maxPreviewHeight = 1080;
        }

        Logger.debug("cie", "largest:" + largestPicture.width + "x" + largestPicture.height + " sensorOrientation:" + sensorOrientation + " textureSize:" + rotatedPreviewWidth + "x" + rotatedPreviewHeight + " maxPreviewSize:" + maxPreviewWidth + "x" + maxPreviewHeight);

        // The picture size uses the same target and bounds as the preview, so both come out with
        // the same aspect ratio.
        Camera.Size pictureSize = chooseOptimalSize(cameraParameters.getSupportedPictureSizes(),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largestPicture);

        cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
        Logger.debug("cie", "Picture size:" + pictureSize.width + "x" + pictureSize.height);

        previewSize = chooseOptimalSize(cameraParameters.getSupportedPreviewSizes(),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largestPicture);

        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        Logger.debug("cie", "Preview size:" + previewSize.width + "x" + previewSize.height);

        // Continuous video focus is set only where the camera lists it; otherwise the default
        // focus mode is kept.
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }


    /**
     * The steps run in order: configure sizes, match the texture buffer to the preview size, post
     * the view transform to the UI thread, then apply the parameters, attach the texture and start
     * the preview. Any throwable is rethrown unchanged through sneakyThrow so that doOpenCamera's
     * catch handles it.
     */
    private void startPreview(SurfaceTexture texture, final int width, final int height) {
        try {
            Logger.debug("cie", "startPreview...");

            if (camera != null) {
                configureParameters(width, height);
                texture.setDefaultBufferSize(previewSize.width, previewSize.height);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTransform(width, height);
                    }}
                );
                camera.setParameters(cameraParameters);
                camera.setPreviewTexture(texture);
                camera.startPreview();

                // Re-read after startPreview so the log shows the preview size the camera actually
                // accepted.
                cameraParameters = camera.getParameters();
                Logger.debug("cie", "最终设置:PreviewSize--With = " + cameraParameters.getPreviewSize().width
                        + " Height = " + cameraParameters.getPreviewSize().height);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * For a front camera the sum is negated to offset the mirrored image; for a back camera the
     * display angle is subtracted. For example, a front camera with orientation 270 at 90 degrees
     * gives (270+90)%360 = 0, then (360-0)%360 = 0, and a back camera with orientation 90 at 0
     * degrees gives 90.
     */
    private static int computeDisplayOrientation(int degrees, int cameraId) {
        int orientation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
        }
        Logger.debug("cie", "info.orientation:" + info.orientation);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degrees) % 360;
            orientation = (360 - orientation) % 360;  // compensate the mirror
        } else {  // back-facing
            orientation = (info.orientation - degrees + 360) % 360;
        }
        return orientation;
    }

    /**
     * Release sits in finally so the camera is freed even if stopPreview throws, and nulling the
     * field turns later transform calls into no-ops.
     */
    private void closeCamera(boolean shouldNotify) {
        if (shouldNotify)
            notifyClosing();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
            } finally {
                camera.release();
                camera = null;
            }
        }
        if (shouldNotify)
            notifyClosed();
    }

    /**
     * Reads the current display rotation each time, so an orientation change is picked up on the
     * next size change.
     */
    private void refreshTransform(int width, int height) {
        if (textureView == null || previewSize == null || context == null || camera == null) {
            return;
        }
        int rotation;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotation = windowManager.getDefaultDisplay().getRotation();
        applyTransform(rotation, width, height);
    }

    private void applyTransform(int rotation, int width, int height) {
        if (textureView == null || previewSize == null || context == null || camera == null) {
            return;
        }
        int degree = getDegrees(rotation);

        int orientation = computeDisplayOrientation(degree, cameraId);

        Logger.debug("cie", "rotation:" + rotation + " rotationDegree:" + degree + " orientation:" + orientation);
        try {
            camera.setDisplayOrientation(orientation);
        } catch (RuntimeException e) {
            Logger.error("cie", "setDisplayOrientation failed: " + Log.getStackTraceString(e));
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect;

        // The buffer rectangle uses the preview size as is at 90 and 270 degrees and swapped at 0
        // and 180, so it lines up with the rotated camera output.
        if (90 == degree || 270 == degree) {
            bufferRect = new RectF(0, 0, previewSize.width, previewSize.height);
        } else {
            bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
        }

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // The larger ratio is used so the preview covers the whole view and the overflow is
        // cropped around the center. For example, a 300x400 view with a 640x480 preview gives
        // max(400/480, 300/640) = 0.833.
        float scale = Math.max((float) height / previewSize.height, (float) width / previewSize.width);
        matrix.postScale(scale, scale, centerX, centerY);

        textureView.setTransform(matrix);
    }

    private void notifyOpening() {
        sendState(context, "state_opening");
    }

    private void notifyOpened() {
        // The 150 ms delay comes after the preview has started; the state_opened broadcast is sent
        // in the same delayed task.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpened();
                }
                sendState(context, "state_opened");
            }
        }, 150);
    }

    private void notifySwitching() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSwitching();
                }
            }
        });
    }

    private void notifyPreviewStarted() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreviewStarted();
                }
            }
        });
    }


    private void notifyClosing() {
        sendState(context, "state_closing");
    }

    private void notifyClosed() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReleased();
                }
            }
        });
        // The listener call is posted to the UI thread, but the broadcast is sent right away on
        // the calling thread, so it can arrive before onReleased.
        sendState(context, "state_closed");
    }

    private void notifyError() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        sendState(context, "state_error");
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this app that
     * registered for this action get the "state" extra.
     */
    private static void sendState(Context context, String state) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
            intent.putExtra("state", state);
            manager.sendBroadcast(intent);
    }

    /**
     * Keeps only sizes within the bounds whose height equals width*h/w in integer arithmetic. For
     * example, with a 4000x3000 aspect, 1440x1080 passes because 1440*3000/4000 = 1080. It returns
     * the smallest size that covers the target, or else the largest smaller one, or else the first
     * choice whatever its ratio; an empty list makes choices.get(0) throw.
     */
    private static Camera.Size chooseOptimalSize(final List<Camera.Size> choices, final int width, final int height,
                                                 final int maxWidth, final int maxHeight, final Camera.Size aspectRatio) {
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        List<Camera.Size> smallNotEnough = new ArrayList<Camera.Size>();
        final int w = aspectRatio.width;
        final int h = aspectRatio.height;
        for (Camera.Size option : choices) {
            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= width && option.height >= height) {
                    bigEnough.add(option);
                } else {
                    smallNotEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (smallNotEnough.size() > 0) {
            return Collections.max(smallNotEnough, new SizeAreaComparator());
        } else {
            Logger.warn("cie", "Couldn't find any suitable preview size");
            return choices.get(0);
        }
    }

    static class SizeAreaComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lcamera, Camera.Size rcamera) {
            // The products are taken as long so that width*height cannot overflow int, and signum
            // turns the difference into -1, 0 or 1.
            return Long.signum((long) lcamera.width * lcamera.height - (long) rcamera.width * rcamera.height);
        }
    }

    /**
     * Returns false below SDK 9; a camera whose info query throws is skipped instead of ending the
     * search.
     */
    private static boolean hasCamera(int type) {
        if (getSdkVersion() < 9) {
            return false;
        }
        int ncam = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < ncam; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
            } catch (Exception e) {
                continue;
            }

            if (type == cameraInfo.facing) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Any value other than the four Surface rotations maps to 0 degrees.
     */
    private static int getDegrees(int rotation) {
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                break;
        }
        return degree;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
