/*
 * Static geometry helpers for the floating button and its menu. They compute the distance from the
 * center button to sub-buttons and the arc angle range for a given screen edge, and find the edge
 * nearest to a point. They also read screen size and view positions in screen coordinates and
 * convert between dp, sp and px. A short vibration and a reflection-based way to turn off a
 * window's move animation are included. Edge codes are shared: 0 top, 1 left, 2 right, 3 bottom,
 * as used by computeArcAnglesByStep, findNearestEdge and calcSideOffset.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.lang.reflect.Field;

public class WindowGeometry {

    /**
     * Returns the gap plus the center button radius plus the sub-button radius. For example, a gap
     * of 10, a center diameter of 56 (radius 28) and a sub diameter of 40 (radius 20) give 58.
     */
    public static int calcCenterButtonOffset(Resources resources, int size) {
        int subDiameter = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        int spaceFromCenter = 0;
        // The three branches cover every int value of size, so the gap always comes from one of
        // three resources.
        if (size >= 4) {
            spaceFromCenter = resources.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_4);
        } else if (size == 3) {
            spaceFromCenter = resources.getDimensionPixelSize(com.calrevel.R.dimen.up);
        } else if (size <= 2) {
            spaceFromCenter = resources.getDimensionPixelSize(com.calrevel.R.dimen.uniform);
        }
        // Integer division rounds an odd diameter down, so 57 gives 28.
        int centerButtonRadius = resources.getDimensionPixelSize(com.calrevel.R.dimen.tv_header_title) / 2;
        int subButtonRadius = subDiameter / 2;
        return spaceFromCenter + centerButtonRadius + subButtonRadius;
    }

    /**
     * Uses the angle step for four items, which is 15 degrees.
     */
    public static int[] computeArcAngles(int edge) {
        return computeArcAnglesByStep(edge, 4);
    }

    // edge: 0 = top, 1 = left, 2 = right, 3 = bottom
    public static int[] computeArcAnglesByStep(int edge, int size) {
        int start = 0;
        int end = 0;
        int angleStep = getAngleStep(size);
        if (edge == 0) {
            start = 180 - angleStep;
            end = 0 + angleStep;
        } else if (edge == 1) {
            start = -90 + angleStep;
            end = 90 - angleStep;
        } else if (edge == 2) {
            start = 270 - angleStep;
            end = 90 + angleStep;
        } else if (edge == 3) {
            start = 180 + angleStep;
            end = 360 - angleStep;
        }
        return new int[]{start, end};
    }

    // Returns 0 = top, 1 = left, 2 = right, 3 = bottom
    public static int findNearestEdge(final Context context, int x, int y) {
        // Distances are x to the left edge, xRight to the right, y to the top and yBottom to the
        // bottom. Ties go to left, then right, then top, then bottom. For example, on a 1080x1920
        // screen the point (900, 100) gives xRight 180 and yBottom 1820, so top (0) wins. The
        // smallest distance always passes its own test, so the final return is not reached.
        int xRight = getScreenWidth(context) - x;
        int yBottom = getScreenHeight(context) - y;
        if (x <= xRight && x <= y && x <= yBottom) {
            return 1;
        } else if (xRight <= x && xRight <= y && xRight <= yBottom) {
            return 2;
        } else if (y <= x && y <= xRight && y <= yBottom) {
            return 0;
        } else if (yBottom <= x && yBottom <= xRight && yBottom <= y) {
            return 3;
        }
        return 1;
    }

    public static int getScreenWidth(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Returns the view's top-left corner in screen coordinates, the same point as getViewTopLeft.
     */
    public static Point getViewPosition(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        return new Point(pos[0], pos[1]);
    }

    /**
     * Adds half the measured size, so it needs a measured view. A view at (100, 200) measuring
     * 80x60 gives (140, 230).
     */
    public static Point getViewCenter(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        Point p = new Point(pos[0], pos[1]);
        p.x += view.getMeasuredWidth() / 2;
        p.y += view.getMeasuredHeight() / 2;
        return p;
    }

    /**
     * Adds half the measured height to y only, so x stays at the left edge. A view at (100, 200)
     * measuring 80x60 gives (100, 230).
     */
    public static Point getViewBottomCenter(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        Point p = new Point(pos[0], pos[1]);
        p.y += view.getMeasuredHeight() / 2;
        return p;
    }

    public static Point getViewTopLeft(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        return new Point(pos[0], pos[1]);
    }

    /**
     * Reads privateFlags and the no-move-animation constant through public-field reflection and
     * ORs the constant into params. Any exception, such as a missing field, is swallowed, and
     * params changes only if the final setInt succeeds.
     */
    public static void disableMoveAnimation(WindowManager.LayoutParams params) {
        try {
            Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
            Field privateFlagsField = cls.getField("privateFlags");
            Field noMoveAnimationField = cls.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int privateFlags = privateFlagsField.getInt(params);
            int noMoveAnimation = noMoveAnimationField.getInt(params);
            privateFlags |= noMoveAnimation;
            privateFlagsField.setInt(params, privateFlags);
        } catch (Exception e) {
        }
    }

    public static void vibrateShort(final Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        // A cancel is posted for the same 100 ms after the vibration starts.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 100);
    }

    /**
     * Returns a y value around mid-screen that depends on the edge. With a height of 1920 and an
     * offset of 100, right gives 860, left gives 960 and top gives 1060. Bottom and unknown edges
     * give 0.
     */
    public static int calcSideOffset(Context context, int edge) {
        int offset = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap);
        if (edge == 2) {
            return getScreenHeight(context) / 2 - offset;
        } else if (edge == 1) {
            return getScreenHeight(context) / 2;
        } else if (edge == 0) {
            return getScreenHeight(context) / 2 + offset;
        }
        return 0;
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to nearest. For example, 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // For example, 42 px at scaledDensity 3 gives 14.5, which the cast truncates to 14.
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // For example, 14 sp at scaledDensity 3 gives 42.5, which the cast truncates to 42.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Both positions are read on screen, so parent need not be an ancestor. The result is negative
     * when the view lies left of or above it.
     */
    public static Point getRelativePosition(View view, View parent) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        int[] parentPos = new int[2];
        parent.getLocationOnScreen(parentPos);
        return new Point(pos[0] - parentPos[0], pos[1] - parentPos[1]);
    }

    /**
     * A size of 4 gives 15, 3 gives 30 and 2 gives 60. Any other size, such as 1 or 5, falls back
     * to 15.
     */
    private static int getAngleStep(int size) {
        int angleStep;
        if (size == 4) {
            angleStep = 15;
        } else if (size == 3) {
            angleStep = 30;
        } else if (size == 2) {
            angleStep = 60;
        } else {
            angleStep = 15;
        }
        return angleStep;
    }
}
