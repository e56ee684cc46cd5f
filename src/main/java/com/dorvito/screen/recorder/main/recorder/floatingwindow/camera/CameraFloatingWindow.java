/*
 * Hosts a CameraBubbleView as the content of a FloatingWindow, sizes the window from the stored
 * size, and keeps the window in step with the bubble's resize callbacks. show() makes the window
 * touchable and opaque and starts the camera if it is not running. dismiss() stops the camera off
 * the UI thread and saves the current width for the next time the window is built. hideCamera()
 * leaves the window in place but makes it transparent and untouchable.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.view.WindowManager;

import com.calrevel.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.prefs.AppPreferences;

public class CameraFloatingWindow extends FloatingWindow {

    private CameraBubbleView cameraView;
    private int dividerSize;

    public CameraFloatingWindow(final Context context) {
        super(context);
        cameraView = createCameraView();
        setContentView(cameraView);
        dividerSize = this.context.getResources().getDimensionPixelSize(R.dimen.titleDividerNoCustom);
        int windowSize = AppPreferences.getInstance(context).getTopInset();// topInset is window size
        // The divider dimension serves as both the minimum size and the default top-left offset.
        setMinSize(dividerSize);
        setPosition(dividerSize, dividerSize);
        setHeight(windowSize);
        setWidth(windowSize);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    protected String getTitle() {
        return "相机窗口";
    }

    private CameraBubbleView createCameraView() {
        cameraView = new CameraBubbleView(context);
        cameraView.setListener(new CameraBubbleView.Callback() {
            @Override
            public void onSizeChanged(float w, float h, boolean animationEnded) {
                // Intermediate drag events resize only the bubble's layout; the window itself is
                // resized once, when the gesture ends.
                if (animationEnded) {
                    CameraFloatingWindow.this.setHeight((int) w);
                    CameraFloatingWindow.this.setWidth((int) h);
                    applyWindowSize();
                }
            }

            @Override
            public void onSizeReset() {
                // When a drag starts, the window is set to the maximum bubble size, which leaves
                // the bubble room as it resizes during the drag.
                int max = context.getResources().getDimensionPixelSize(R.dimen.topPanel);
                CameraFloatingWindow.this.setHeight(max);
                CameraFloatingWindow.this.setWidth(max);
                applyWindowSize();
            }

            @Override
            public void onCloseClicked() {
                // Goes through the controller, which clears the enabled flag and the saved
                // position and releases the singleton.
                CameraWindowController.stopCamera();
                Analytics.logKeyValue("settings_details", "camera_close", "camera");
            }

            @Override
            public void onStopRequested() {
                // A camera error dismisses the window, which also stops the camera.
                CameraFloatingWindow.this.dismiss();
            }
        });
        return cameraView;
    }

    @Override
    public void show() {
        // Undoes the untouchable flag and zero alpha that hideCamera sets.
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        rootView.setAlpha(1);
        super.show();
        // start() runs only when the bubble is not already started; the flag stays true until
        // stop().
        if (!cameraView.isStarted()) {
            cameraView.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The camera is closed on a background thread, while the size below is read right away on
        // the calling thread.
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                cameraView.stop();
            }
        });
        cameraView.setHandleVisibility(false);
        int size = getViewWidth();
        // The width is stored as the top inset, which the constructor reads back as both width and
        // height.
        AppPreferences.getInstance(context).setTopInset(size);
    }

    public void onScreenOrientationChanged(int orientation) {
        cameraView.setCurrentScreenOrientation(orientation);
        int screenWidth = WindowGeometry.getScreenWidth(context);
        int screenHeight = WindowGeometry.getScreenHeight(context);
        int savedWidth = getSavedWidth();
        int savedHeight = getSavedHeight();
        // Scales each saved coordinate by the new screen's width-to-height ratio and centres the
        // window on the result. On a 1080 x 1920 screen with savedWidth 540 and a 300 px view:
        // 1080 * (540 / 1920) - 150 = 153.
        int newX = (int) (screenWidth * (savedWidth / (float) screenHeight)) - getViewWidth() / 2;
        int newY = (int) (screenHeight * (savedHeight / (float) screenWidth)) - getViewHeight() / 2;
        setPosition(newX, newY);
        show();
    }

    public void hideCamera() {
        // Keeps the window attached but makes it untouchable and fully transparent; super.show()
        // runs only when the window is already showing, so this call never shows a hidden window.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if(isShowing()){
            super.show();
        }
        rootView.setAlpha(0);
    }

    public void resetWindowSize(){
        setPosition(dividerSize,dividerSize);
    }

}
