/*
 * Shows a close-target circle in a full-width overlay across the bottom third of the screen while
 * another floating window is dragged. The dragging code calls showFor with the dragged window,
 * then onWindowMoved on each move. onWindowMoved grades overlap against the circle's outer and
 * inset bounds, toggles the hovered flag, snaps the dragged window onto the circle with a short
 * animation and nudges the circle toward the drag. On release, dismissThen either runs the close
 * action, at once or when the snap animation ends, or slides the circle out. targetWindow,
 * hovered, pendingAction and animationEnded carry the state between these calls.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.close;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.DraggableFloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.FloatingWindow;

/* 松开关闭
* */
public class CloseWindowView extends FloatingWindow {
    /**
     * The circle is the only child the code reads; its screen position, size, enabled flag and
     * translation drive both hit testing and the attract effect.
     */
    private View closeCircleView;

    /**
     * True from entering the inset bounds until leaving the outer bounds; animateOut also resets
     * it.
     */
    private boolean hovered = false;

    /**
     * Window being dragged, set by showFor and cleared when animateOut finishes; onWindowMoved
     * returns early and dismissThen skips its close handling while it is null.
     */
    private DraggableFloatingWindow targetWindow;

    /**
     * Last attract offset, reused by showFor so the circle reappears where it was last nudged.
     */
    private int offsetX;
    private int offsetY;
    private ValueAnimator moveAnimator;
    /**
     * Starts false and becomes true only in the snap animation's end listener; dismissThen uses it
     * to choose between running the close action now and deferring it.
     */
    private boolean animationEnded;
    /**
     * Close action deferred until the snap animation ends; the end listener runs it once and
     * clears it.
     */
    private Runnable pendingAction;

    @Override
    protected String getTag() {
        return "关闭悬浮窗窗口";
    }

    public CloseWindowView(Context context) {
        super(context);
        // Spans the full width and the bottom third of the screen; FLAG_NOT_TOUCHABLE lets touches
        // fall through to the windows below, so the dragged window keeps the gesture and reports
        // its moves here.
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        int height = WindowGeometry.getScreenHeight(context) / 3;
        setHeight(height);
        params.gravity = Gravity.BOTTOM;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        View contentView = inflateCloseView();
        setContent(contentView);
    }


    private View inflateCloseView() {
        FrameLayout v = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_float_window_close_view, null);
        closeCircleView = v.findViewById(R.id.durec_close_circle);
        return v;
    }

    /**
     * Compares the dragged window's rectangle, built from its layout params, with the circle's
     * on-screen bounds and with those bounds inset on every side by a dimension. Rect.intersect
     * shrinks its receiver, which does no harm because each rect is tested once. Example: a
     * 200x200 circle at (100,800) with a 40 px inset gives an inner rect of (140,840)-(260,960);
     * touching only the outer ring yields INTERSECT, and reaching the inner rect yields
     * INTERSECT_ENOUGH.
     */
    private IntersectResult checkIntersection(WindowManager.LayoutParams srcParams) {
        // A hidden circle, or one still disabled during showFor's fade-in, never counts as hit.
        if (!closeCircleView.isShown() || !closeCircleView.isEnabled()) {
            return IntersectResult.NO_INTERSECT;
        }

        Rect src = new Rect(srcParams.x, srcParams.y,
                srcParams.x + srcParams.width, srcParams.y + srcParams.height);

        int[] locationOnScreen = new int[2];
        closeCircleView.getLocationOnScreen(locationOnScreen);
        int innerCircleHoverOffset = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.view_header);

        int closeButtonWidth = closeCircleView.getWidth();
        int closeButtonHeight = closeCircleView.getHeight();

        Rect closeOriginRect = new Rect(locationOnScreen[0], locationOnScreen[1],
                locationOnScreen[0] + closeButtonWidth,
                locationOnScreen[1] + closeButtonHeight);

        Rect closeInnerRect = new Rect(locationOnScreen[0] + innerCircleHoverOffset, locationOnScreen[1] + innerCircleHoverOffset,
                locationOnScreen[0] + closeButtonWidth - innerCircleHoverOffset,
                locationOnScreen[1] + closeButtonHeight - innerCircleHoverOffset);

        boolean intersected = closeOriginRect.intersect(src);
        if (!intersected) {
            return IntersectResult.NO_INTERSECT;
        }
        intersected = closeInnerRect.intersect(src);
        if (!intersected) {
            return IntersectResult.INTERSECT;
        }
        return IntersectResult.INTERSECT_ENOUGH;
    }

    public void close() {
        hide();
    }

    public void hide() {
        // Resets the height to a third of the screen, calls show and only makes the content
        // invisible, so the overlay stays in place for a later showFor.
        setHeight(WindowGeometry.getScreenHeight(context) / 3);
        show();
        contentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        super.show();
    }

    public void prepareHidden() {
        // Acts only when the circle is not attached: it attaches the window with a fully
        // transparent circle, which showFor later fades to alpha 1.
        if (!closeCircleView.isAttachedToWindow()) {
            show();
            closeCircleView.setAlpha(0);
        }
    }

    public void showFor(DraggableFloatingWindow target) {
        targetWindow = target;
        show();
        contentView.setVisibility(View.VISIBLE);
        // Lifts the circle by the window height minus its own height, plus the stored attract
        // offset; setOffset uses the same formula. Example: a 780 px window, a 200 px circle and
        // offsetY 32 give a translation of -548.
        int offsetY = -getHeight() + closeCircleView.getHeight() + this.offsetY;
        int offsetX = this.offsetX;
        // Disabled until the 200 ms fade-in ends, so checkIntersection reports no hit while the
        // circle is still moving.
        closeCircleView.setEnabled(false);
        closeCircleView.animate().alpha(1).translationY(offsetY).translationX(offsetX)
                .setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        closeCircleView.setEnabled(true);
                    }
                })
                .start();
    }

    private void moveTo(Point point) {
        setOffset(point.x, point.y);
    }

    private void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        closeCircleView.setTranslationX(offsetX);
        closeCircleView.setTranslationY(-getHeight() + closeCircleView.getHeight() + offsetY);
    }

    public void animateOut() {
        int closeViewHeight = closeCircleView.getHeight();
        // Slides the circle down by its own height while fading it out; the end action clears the
        // drag state so the next showFor starts fresh.
        closeCircleView.animate().alpha(0).translationY(closeViewHeight).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Restores the dragged window's hover state before the reference is dropped.
                if (targetWindow != null) {
                    targetWindow.setHoverState(true);
                }
                targetWindow = null;
                contentView.setVisibility(View.INVISIBLE);
                hovered = false;
            }
        }).setDuration(200).start();
    }

    public Point getCircleCenter() {
        return WindowGeometry.getViewCenter(closeCircleView);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The two thresholds give hysteresis: hovering starts only on INTERSECT_ENOUGH and ends only
     * on NO_INTERSECT. A window sitting in the outer ring therefore keeps its current state
     * instead of flickering.
     */
    public void onWindowMoved(WindowManager.LayoutParams srcViewParams) {
        if (targetWindow == null) {
            return;
        }
        IntersectResult result = checkIntersection(srcViewParams);
        boolean intersectEnough = result == IntersectResult.INTERSECT_ENOUGH;
        boolean noIntersect = result == IntersectResult.NO_INTERSECT;
        // Leaving: restores the window's hover state and stops any snap still running;
        // ValueAnimator.cancel also fires onAnimationEnd, so the end listener in animateBetween
        // still runs.
        if (hovered && noIntersect) {
            targetWindow.setHoverState(true);
            if (moveAnimator != null) {
                moveAnimator.cancel();
            }
            hovered = !hovered;
        } else if (!hovered && intersectEnough) {
            targetWindow.setHoverState(false);
            animateToMenu();
            WindowGeometry.vibrateShort(context);
            hovered = !hovered;
        }
        // Attraction applies on every move, hovered or not, shifting the circle slightly toward
        // the drag.
        if (targetWindow.isAttractEnabled()) {
            Point point = computeAttractPoint(srcViewParams);
            moveTo(point);
        }
    }

    /**
     * Called on release. With no target, only callback runs. When hovered, action runs instead of
     * callback, immediately if the snap animation has finished and otherwise from its end
     * listener, and the quit is logged with the dragged window's class name. Otherwise the circle
     * animates out and callback runs at once.
     */
    public void dismissThen(final Runnable action, Runnable callback) {
        if (targetWindow == null) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        if (isHovered()) {
            if (animationEnded) {
                action.run();
            } else {
                pendingAction = action;
            }
            Analytics.logKeyValue("record_details", "close_quit", targetWindow.getClass().getSimpleName());
        } else {
            animateOut();
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Offsets the circle by 4% of the dragged window's distance from the screen center, truncated
     * toward zero. Example: on a 1080x2340 screen the center is (540,1170); a window at (940,1970)
     * is off by (400,800), which yields (16,32).
     */
    private Point computeAttractPoint(WindowManager.LayoutParams srcViewParams) {
        float targetScreenX = WindowGeometry.getScreenWidth(context) / 2.0f;
        float targetScreenY = WindowGeometry.getScreenHeight(context) / 2.0f;
        float destDiffX = srcViewParams.x - targetScreenX;
        float destDiffY = srcViewParams.y - targetScreenY;
        float radioX = 0.04f;
        float radioY = 0.04f;
        int offsetX = (int) (destDiffX * radioX);
        int offsetY = (int) (destDiffY * radioY);
        return new Point(offsetX, offsetY);
    }

    /**
     * Computes the top-left that centers the dragged window on the circle. Example: a circle
     * center of (540,2000) and a 120x120 window give (480,1940).
     */
    private void animateToMenu() {
        Point menuCenter = getCircleCenter();
        int menuCenterX = menuCenter.x;
        int menuCenterY = menuCenter.y;
        int destX = menuCenterX - targetWindow.getWidth() / 2;
        int destY = menuCenterY - targetWindow.getHeight() / 2;
        int startX = targetWindow.getX();
        int startY = targetWindow.getY();
        Point startPoint = new Point(startX, startY);
        Point endPoint = new Point(destX, destY);
        animateBetween(startPoint, endPoint);
    }

    /**
     * Interpolates x and y linearly by fraction. With the OvershootInterpolator the fraction
     * briefly exceeds 1, so within 100 ms the window passes the target and settles back onto it.
     */
    private void animateBetween(Point startPoint, Point endPoint) {
        moveAnimator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float fraction, Point startValue, Point endValue) {
                int x = (int) (startValue.x + (endValue.x - startValue.x) * fraction);
                int y = (int) (startValue.y + (endValue.y - startValue.y) * fraction);
                return new Point(x, y);
            }
        }, startPoint, endPoint);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point curPoint = (Point) animation.getAnimatedValue();
                // animateOut can clear targetWindow while this animation is still running.
                if (targetWindow != null) {
                    targetWindow.setPosition(curPoint.x, curPoint.y);
                    targetWindow.refresh();
                }
            }
        });
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                animationEnded = true;
            }
        });
        moveAnimator.setInterpolator(new OvershootInterpolator());
        moveAnimator.setDuration(100);
        moveAnimator.start();
        // Marks the snap as in progress; the end listener sets it back to true.
        animationEnded = false;
    }

    public boolean isHovered() {
        return hovered;
    }



    /**
     * Overlap levels, from strongest to weakest: inset bounds hit, outer bounds hit only, outer
     * bounds missed.
     */
    public enum IntersectResult {
        INTERSECT_ENOUGH,
        INTERSECT,
        NO_INTERSECT,
    }
}
