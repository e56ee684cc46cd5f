/*
 * Shows a live camera preview inside a rounded, transparent card and overlays a handle layer with
 * resize and close controls, plus a switch-camera control when both front and back cameras exist.
 * The constructor picks the starting camera and connects a CameraController to the TextureView.
 * start() opens the camera and enables the OrientationTracker; stop() closes both. Tapping the
 * card toggles the handle layer, which hides itself after three seconds unless a resize drag is in
 * progress. A drag on the resize handle computes a new size, clamps it, applies it to the layout
 * params and reports it through Callback so the host can resize its window.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calrevel.R;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.utils.ValueStabilizer;
import com.dorvito.screen.recorder.prefs.AppPreferences;

public class CameraBubbleView extends CardView implements CameraController.CameraCallback {

    /**
     * Receives four kinds of event: a size change from a resize drag (animationEnded is true only
     * on the final up, cancel or outside event), a size reset when a drag starts, a tap on the
     * close button, and a camera error.
     */
    interface Callback {
        void onSizeChanged(float w, float h, boolean animationEnded);
        void onSizeReset();
        void onCloseClicked();
        void onStopRequested();
    }

    private TextureView textureView;
    private CardView flipView;
    private FrameLayout handleLayout;// the switch camera and close camera button layout
    private View switchHandle;
    private Callback callback;
    /**
     * Holds the state most recently requested; the card's click listener flips it and the
     * auto-hide task clears it.
     */
    private boolean handleVisible = false;
    private boolean started;
    private CameraController cameraEngine;
    private OrientationTracker orientationTracker;
    /**
     * True selects the front camera; the constructor may change it, and the switch button flips it
     * and stores it.
     */
    private boolean frontCamera = true;

    /**
     * Static, so it is shared by every instance. It is true while auto-hide is cancelled (handles
     * hidden on request, or a resize touch began) and false once a new hide is scheduled; while it
     * is true, hideHandleTask does nothing.
     */
    private static boolean handleHidden;

    static boolean isHandleHidden() {
        return handleHidden;
    }

    /**
     * Posted three seconds after the handle layer is shown; it does nothing if cancelAutoHide has
     * run since, because that sets handleHidden.
     */
    private Runnable hideHandleTask = new Runnable() {
        @Override
        public void run() {
            if (isHandleHidden()) {
                return;
            }
            if (handleLayout != null) {
                handleLayout.setVisibility(INVISIBLE);
                handleVisible = false;
            }
        }
    };

    public CameraBubbleView(Context context) {
        this(context, null);
    }

    public CameraBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientationTracker = new OrientationTracker(context.getApplicationContext());
        setRadius(getResources().getDimensionPixelSize(R.dimen.title_template));
        // With zero elevation and a transparent background, only the preview and the overlays
        // added later are visible inside the rounded card.
        setCardElevation(0);
        setCardBackgroundColor(Color.TRANSPARENT);
        textureView = new TextureView(context);
        addView(textureView, new FrameLayout.LayoutParams(-1, -1));
        boolean isShownFloatControl = AppPreferences.getInstance(context).isFloatControlsShown();
        // The front camera is chosen only when one exists and the stored flag, which the switch
        // button writes, is true. Otherwise the back camera is used if present; with neither
        // camera the default front value stays.
        if (CameraController.hasFrontCamera() && isShownFloatControl) {
            frontCamera = true;
        } else if (CameraController.hasBackCamera()) {
            frontCamera = false;
        }
        cameraEngine = new CameraController(context, textureView, frontCamera);
        // The controller reports open, preview-started and error events back to this view through
        // CameraCallback.
        cameraEngine.setListener(this);
        // The flip view is added after the TextureView, so it draws over the preview during the
        // switch animation.
        initFlipView(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandleVisibility(!handleVisible);
            }
        });
    }

    /**
     * Acts only once the handle layer exists; it removes the pending hide and sets handleHidden,
     * so any hide task that still runs returns early.
     */
    private void cancelAutoHide() {
        if (handleLayout != null) {
            handleLayout.removeCallbacks(hideHandleTask);
            handleHidden = true;
        }
    }

    /**
     * Restarts the three-second countdown; removing the task first keeps at most one hide pending
     * on this view.
     */
    private void scheduleAutoHide(View handleView) {
        handleHidden = false;
        handleView.removeCallbacks(hideHandleTask);
        handleView.postDelayed(hideHandleTask, 3000);
    }

    /**
     * The handle layer is inflated on the first show and kept afterwards; hiding only makes it
     * INVISIBLE.
     */
    public void setHandleVisibility(boolean visible) {
        this.handleVisible = visible;
        if (visible) {
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                addView(handleLayout, params);
            }
            handleLayout.setVisibility(VISIBLE);
            scheduleAutoHide(handleLayout);
        } else {
            if (handleLayout != null) {
                handleLayout.setVisibility(INVISIBLE);
            }
            cancelAutoHide();
        }
    }

    private FrameLayout createHandleLayout() {
        // The switch button is made visible only when the device has both cameras; otherwise
        // switchHandle stays null and the enable and disable calls elsewhere skip it.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(com.dorvito.capturefree.recorder.R.layout.durec_camera_view_handle_layout, null);
        View resize_view = layout.findViewById(com.dorvito.capturefree.recorder.R.id.scale_handle);
        resize_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the parent from intercepting the gesture, so every move reaches
                // onHandleTouch.
                requestDisallowInterceptTouchEvent(true);
                onHandleTouch(v, event);
                return true;
            }
        });

        View close_view = layout.findViewById(com.dorvito.capturefree.recorder.R.id.close_handle);
        close_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseClicked();
                }
            }
        });

        // switch camera layout and button
        if (CameraController.hasFrontCamera() && CameraController.hasBackCamera()) {
            switchHandle = layout.findViewById(com.dorvito.capturefree.recorder.R.id.switch_handle);
            switchHandle.setVisibility(View.VISIBLE);
            switchHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled until the controller calls onOpened,
                    // onPreviewStarted or onError.
                    switchHandle.setEnabled(false);
                    frontCamera = !frontCamera;
                    // The new choice is stored, so the next bubble created starts with the same
                    // camera.
                    AppPreferences.getInstance(getContext()).setFloatControlsShown(frontCamera);
                    // The last preview frame is captured before the switch and becomes the flip
                    // card's face, so the animation shows the old image while the new camera
                    // opens.
                    Bitmap previewBitmap = textureView.getBitmap();
                    // switchCamera runs on a background thread, keeping the camera reopen off the
                    // UI thread.
                    ThreadUtils.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            cameraEngine.switchCamera();
                        }
                    });
                    setHandleVisibility(false);
                    if (previewBitmap != null) {
                        flipView.getChildAt(0).setBackground(new BitmapDrawable(getResources(), previewBitmap));
                    }
                    playFlipAnimation();
                    Analytics.logKeyValue("record_details", "camera_turn", "");
                }
            });
        }
        return layout;
    }

    /**
     * Plays a shrink to 0.8 (100 ms), a 180-degree turn about Y (600 ms) and a grow back to full
     * size (100 ms), 800 ms in all. At the start the preview is made transparent and the flip card
     * visible; at the end the bubble is re-enabled, the rotation is reset and the card is hidden
     * again.
     */
    private void playFlipAnimation() {
        PropertyValuesHolder shrinkX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f);
        PropertyValuesHolder shrinkY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f);
        PropertyValuesHolder growX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f);
        PropertyValuesHolder growY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f);
        PropertyValuesHolder pvhRy = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 180f);
        ObjectAnimator shrinkAnim = ObjectAnimator.ofPropertyValuesHolder(flipView, shrinkX, shrinkY);
        shrinkAnim.setDuration(100);
        ObjectAnimator growAnim = ObjectAnimator.ofPropertyValuesHolder(flipView, growX, growY);
        growAnim.setDuration(100);
        ObjectAnimator flipAnim = ObjectAnimator.ofPropertyValuesHolder(flipView, pvhRy);
        flipAnim.setDuration(600);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(shrinkAnim, flipAnim, growAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Disabling the bubble during the flip stops taps from toggling the handles.
                CameraBubbleView.this.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                CameraBubbleView.this.setEnabled(true);
                textureView.setAlpha(1);
                flipView.setRotationY(0);
                flipView.setAlpha(0.9f);
                flipView.setVisibility(INVISIBLE);
                flipView.animate().alpha(1).start();
            }
        });
        animatorSet.start();
        flipView.setVisibility(VISIBLE);
        textureView.setAlpha(0);
    }

    /**
     * Touch state for the resize drag. Coordinates come from MotionEvent.getX/getY, so they are
     * relative to the handle view.
     */
    float downX = 0;
    float downY = 0;

    float touchX = 0;
    float touchY = 0;
    float touchSlop = 0;
    float scaleX = 0;
    float scaleY = 0;
    float scale = 0;
    float viewX = 0;
    float viewY = 0;
    float newWidth = 0;
    float newHeight = 0;
    /**
     * True until a drag has crossed the slop. The first qualifying event only pins the current
     * size; the final up, cancel or outside event sets it true again.
     */
    boolean resetPending = true;

    /**
     * Works in two phases. The first event that passes the slop, or that ends the gesture, calls
     * applyCurrentSize and returns; later events resize. A tap that never passes the slop still
     * takes the first phase on its up event and leaves resetPending false, so the next gesture
     * resizes from its first move.
     */
    private void onHandleTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // Read once and cached; zero means it has not been read yet.
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                // Keeps the handles on screen for the whole drag.
                cancelAutoHide();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (isRotationAction(event.getActionMasked()) || !resetPending || Math.abs(touchX - downX) > touchSlop || Math.abs(touchY - downY) > touchSlop) {
                    if (resetPending) {
                        applyCurrentSize();
                        resetPending = false;
                        return;
                    }
                    // scale the view by the larger of the handle's horizontal and vertical drag ratios
                    viewX = v.getX();
                    viewY = v.getY();
                    // Adding the handle's offset measures distance from the bubble's top-left
                    // corner. Example: with the handle at x=200, pressed at 20 and moved to 60,
                    // scaleX = 260/220 ≈ 1.18. If scaleY is 1.05, scale is 1.18 and a 300 px
                    // bubble asks for about 355 px.
                    scaleX = (touchX + viewX) / (downX + viewX);
                    scaleY = (touchY + viewY) / (downY + viewY);
                    scale = scaleX - scaleY > 0 ? scaleX : scaleY;
                    newWidth = scale * getWidth();
                    newHeight = scale * getHeight();
                    // Only the event that ends the gesture passes animationEnded as true, which is
                    // when the host window takes the size.
                    boolean rotationAction = isRotationAction(event.getActionMasked());
                    resizeTo(newWidth, newHeight, rotationAction);
                    if (rotationAction) {
                        setHandleVisibility(false);// hide the resize and close buttons
                        // Re-arms the first-phase size snapshot for the next drag.
                        resetPending = true;
                        AppPreferences.getInstance(getContext()).markKeepScreenHint();
                        reportCameraAdjust();
                    }
                }
                break;
        }
    }

    /**
     * True for the events that end a gesture (up, cancel, outside); these produce the final
     * resize.
     */
    private boolean isRotationAction(int actionMasked) {
        return actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_OUTSIDE;
    }

    private void reportCameraAdjust() {
        Analytics.logKeyValue("record_details", "camera_adjust", "");
    }

    /**
     * Writes the current measured width and height into the layout params, so later resizes start
     * from concrete pixels, then tells the host. The cast needs FrameLayout.LayoutParams from the
     * parent and throws ClassCastException otherwise.
     */
    private void applyCurrentSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = getWidth();
        layoutParams.height = getHeight();
        setLayoutParams(layoutParams);
        if (callback != null) {
            callback.onSizeReset();
        }
    }

    /**
     * Clamps each side on its own into the range set by the min_size and max_size dimensions, so
     * the aspect ratio can change at the limits. With limits of 100 and 400, a request of 450 x 90
     * becomes 400 x 100. Both values are cut to int before use.
     */
    private void resizeTo(float w, float h, boolean animationEnded) {
        int max_size = getResources().getDimensionPixelSize(R.dimen.topPanel);
        int min_size = getResources().getDimensionPixelSize(R.dimen.tv_body_content);
        w = Math.min(w, max_size);
        w = Math.max(w, min_size);
        h = Math.min(h, max_size);
        h = Math.max(h, min_size);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = (int) w;
        layoutParams.height = (int) h;
        setLayoutParams(layoutParams);
        if (callback != null) {
            callback.onSizeChanged((int) w, (int) h, animationEnded);
        }
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * The flip card takes the same corner radius, starts hidden and holds one plain child, whose
     * background receives the snapshot bitmap.
     */
    private void initFlipView(Context context) {
        flipView = new CardView(context);
        flipView.setRadius(getRadius());
        flipView.setCardElevation(0);
        flipView.setVisibility(INVISIBLE);
        flipView.addView(new View(context));
        addView(flipView, new LayoutParams(-1, -1));
    }

    /**
     * Turns raw sensor angles into Surface rotation constants, smooths them through
     * ValueStabilizer and forwards only changes to the camera controller.
     */
    class OrientationTracker extends OrientationEventListener {
        Display display;
        int lastRotation;
        ValueStabilizer rotationFilter = new ValueStabilizer(6);

        public OrientationTracker(Context context) {
            super(context);
            display = ((WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
        }

        @Override
        public void enable() {
            super.enable();
            // Seeds lastRotation from the display, so a reading equal to the current rotation is
            // not forwarded.
            lastRotation = display.getRotation();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = toScreenRotation(orientation);

            // A -1 (no match) skips the stabilizer, so it never enters the smoothing.
            if (rotation != -1) {
                rotation = rotationFilter.stabilize(rotation);
            }

            if (rotation != lastRotation && rotation != -1) {
                setCurrentScreenOrientation(rotation);
                lastRotation = rotation;
            }
        }

        /**
         * Maps only to the two rotations that keep the current configuration orientation. In
         * landscape, 45-135 gives ROTATION_270 and 225-315 gives ROTATION_90; in portrait, 135-225
         * gives ROTATION_180 and angles near 0 give ROTATION_0. Band edges, exactly 0,
         * ORIENTATION_UNKNOWN and the other bands return -1; for example, 90 in portrait returns
         * -1.
         */
        private int toScreenRotation(int orientation) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (orientation > 45 && orientation < 135) {
                    return Surface.ROTATION_270;
                }
                if (orientation > 225 && orientation < 315) {
                    return Surface.ROTATION_90;
                }
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (orientation > 135 && orientation < 225) {
                    return Surface.ROTATION_180;
                }
                if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {
                    return Surface.ROTATION_0;
                }
            }
            return -1;
        }
    }

    public void setCurrentScreenOrientation(int rotation) {
        if (cameraEngine != null) {
            cameraEngine.setDisplayRotation(rotation);
        }
    }

    /**
     * Synchronized with stop(), which the floating window calls from a background thread. The
     * switch button stays disabled until the camera reports it is open or previewing, and the
     * handles are shown while isKeepScreenHintShown() is false.
     */
    public synchronized void start() {
        started = true;
        cameraEngine.open();
        if (switchHandle != null) {
            switchHandle.setEnabled(false);
        }
        if (!AppPreferences.getInstance(getContext()).isKeepScreenHintShown()) {
            setHandleVisibility(true);
        }
        orientationTracker.enable();
    }

    public synchronized void stop() {
        started = false;
        cameraEngine.close();
        orientationTracker.disable();
    }

    /**
     * Re-enables the switch button that start() or the switch click disabled.
     */
    @Override
    public void onOpened() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onSwitching() {

    }

    @Override
    public void onReleased() {

    }

    /**
     * Asks the host to stop, and re-enables the switch button so it does not stay disabled after a
     * failed switch.
     */
    @Override
    public void onError() {
        if (callback != null) {
            callback.onStopRequested();
        }
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onPreviewStarted() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    public boolean isStarted() {
        return started;
    }
}
