/*
 * Draws a row of page dots with a two-circle marker that stretches between dots as the pager
 * scrolls. Attributes give the radii, colours and dot sizing. setup must run before layout,
 * because onLayout and onPageScrolled read the dots list it builds. Each scroll callback gives the
 * head and foot points new x positions and radii, and seeks an optional colour animator to a time
 * derived from the scroll.
 */
package com.dorvito.screen.recorder.main.live.common.guide.indicator;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvito.screen.recorder.Styleables;

import java.util.ArrayList;
import java.util.List;

public class SpringIndicator extends FrameLayout {

    private int headColorRes;
    private int colorsRes;
    private int[] colors;
    private int dotSize;
    private int dotMargin;
    private int dotBackgroundRes;
    private int pageCount;
    private int currentPosition;
    /**
     * Radius bounds for both points in pixels; radiusDelta caches max minus min.
     */
    private float maxRadius;
    private float minRadius;
    private float radiusDelta;

    private LinearLayout dotContainer;
    private MovingView movingView;
    private List<ImageView> dots;
    private ObjectAnimator colorAnimator;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        maxRadius = 20;
        minRadius = 10;
        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.StyleableAttrs.SpringIndicator);
        // Styleable indexes 0 to 6 map to background, head colour, colour array, margin, size and
        // the two radii; the resource fallbacks are the fields' initial zeros.
        dotBackgroundRes = array.getResourceId(0, dotBackgroundRes);
        headColorRes = array.getResourceId(1, headColorRes);
        colorsRes = array.getResourceId(2, 0);
        dotSize = array.getDimensionPixelSize(4, 0);
        dotMargin = array.getDimensionPixelSize(3, 0);
        maxRadius = array.getDimension(5, maxRadius);
        minRadius = array.getDimension(6, minRadius);
        array.recycle();
        // Without a colour array no animator is built and onPageScrolled skips colour seeking.
        if (colorsRes != 0) {
            colors = getResources().getIntArray(colorsRes);
        }
        radiusDelta = maxRadius - minRadius;
    }

    public void setup(int pageCount, int currentPosition) {
        this.pageCount = pageCount;
        this.currentPosition = currentPosition;
        buildViews();
    }

    public void onPageScrolled(int position, float positionOffset) {
        // Positions before the last dot have a next dot to move toward; the last position pins
        // both points on its own dot.
        if (position < dots.size() - 1) {
            // The head grows in the second half of the scroll, the foot shrinks in the first half
            if (positionOffset < 0.5) {
                movingView.getHeadPoint().setRadius(minRadius);
            } else {
                // Example with radii 20 and 10: offset 0.75 gives (0.25 / 0.5) * 10 + 10 = 15,
                // rising to 20 at offset 1.0.
                movingView.getHeadPoint().setRadius((positionOffset - 0.5f) / 0.5f * radiusDelta + minRadius);
            }

            if (positionOffset < 0.5) {
                // Example: offset 0.25 gives (1 - 0.5) * 10 + 10 = 15 with the same radii, falling
                // to 10 at offset 0.5.
                movingView.getFootPoint().setRadius((1 - positionOffset / 0.5f) * radiusDelta + minRadius);
            } else {
                movingView.getFootPoint().setRadius(minRadius);
            }

            // Arctangent easing: the head leads, the foot follows later
            float h = 1;
            if (positionOffset < 0.6f) {
                float t = 0.5f;
                // With t = 0.5, h rises from 0 at offset 0 to 1 at offset 0.6; at 0.3 the atan
                // argument is 0, so h = 0.5.
                h = (float) (((Math.atan(positionOffset / 0.6f * t * 2 - t) + Math.atan(t)) / (Math.atan(t) * 2)));
            }
            // getDotSpacing is current minus next x, a negative number, so subtracting h times it
            // moves the head right toward the next dot.
            movingView.getHeadPoint().setX(getDotCenterX(position) - h * getDotSpacing(position));

            float f = 0;
            if (positionOffset > 0.39999998f) {
                float t = 0.5f;
                // Same curve shifted: f stays 0 up to offset 0.4, is 0.5 at 0.7 and 1 at 1.0, so
                // the foot trails the head.
                f = (float) (((Math.atan((positionOffset - 0.39999998f) / 0.6f * t * 2 - t) + Math.atan(t)) / (2 * Math.atan(t))));
            }
            movingView.getFootPoint().setX(getDotCenterX(position) - f * getDotSpacing(position));

            // At rest on a dot, both points take the full radius instead of the smaller values set
            // above.
            if (positionOffset == 0) {
                movingView.getHeadPoint().setRadius(maxRadius);
                movingView.getFootPoint().setRadius(maxRadius);
            }
        } else {
            movingView.getHeadPoint().setX(getDotCenterX(position));
            movingView.getFootPoint().setX(getDotCenterX(position));
            movingView.getHeadPoint().setRadius(maxRadius);
            movingView.getFootPoint().setRadius(maxRadius);
        }

        if (colorsRes != 0) {
            // The 3000 matches the animator duration; example: position 1, offset 0.5 gives 1.5 /
            // 4 * 3000 = 1125 ms into the colour sequence.
            seekColorAnimation((int) ((position + positionOffset) / 4 * 3000));
        }
        movingView.postInvalidate();
    }

    private void buildViews() {
        // The moving view is added first, so FrameLayout draws the dots on top of it.
        addMovingView();
        addDotContainer();
        addDots();
    }

    private void addMovingView() {
        movingView = new MovingView(getContext());
        if (headColorRes != 0) {
            movingView.setIndicatorColor(getResources().getColor(headColorRes));
        }
        addView(movingView);
    }

    private void addDotContainer() {
        dotContainer = new LinearLayout(getContext());
        dotContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        dotContainer.setOrientation(LinearLayout.HORIZONTAL);
        dotContainer.setGravity(Gravity.CENTER);
        addView(dotContainer);
    }

    private void addDots() {
        // One params object is shared by every dot, giving each the same size and side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotMargin, 0, dotMargin, 0);
        params.gravity = Gravity.CENTER;

        dots = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(getContext());
            if (dotBackgroundRes != 0) {
                dot.setBackgroundResource(dotBackgroundRes);
            }
            dot.setLayoutParams(params);
            dots.add(dot);
            dotContainer.addView(dot);
        }
    }

    private void alignToDot() {
        // Centres both points on the current dot and rebuilds the path; the dots must already be
        // laid out, hence the call from onLayout.
        View dot = dots.get(currentPosition);
        movingView.getHeadPoint().setX(dot.getX() + dot.getWidth() / 2);
        movingView.getHeadPoint().setY(dot.getY() + dot.getHeight() / 2);

        movingView.getFootPoint().setX(dot.getX() + dot.getWidth() / 2);
        movingView.getFootPoint().setY(dot.getY() + dot.getHeight() / 2);

        movingView.createPath();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-aligns only when the bounds change, once dot positions are known.
        if (changed) {
            alignToDot();
        }
    }

    private float getDotSpacing(int position) {
        float nextX = dots.get(position + 1).getX();
        float currentX = dots.get(position).getX();
        return currentX - nextX;
    }

    private float getDotCenterX(int position) {
        return dots.get(position).getX() + dots.get(position).getWidth() / 2;
    }

    private void initColorAnimator() {
        // ObjectAnimator sets the colour through MovingView's setIndicatorColor, and ArgbEvaluator
        // blends between the array's colours instead of interpolating raw ints.
        colorAnimator = ObjectAnimator.ofInt(movingView, "indicatorColor", colors);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(3000);
    }

    private void seekColorAnimation(long currentPlayTime) {
        if (colorAnimator == null) {
            initColorAnimator();
        }
        colorAnimator.setCurrentPlayTime(currentPlayTime);
    }

}
