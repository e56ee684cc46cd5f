/*
 * Builds the central floating button of the recorder overlay, which shows either an icon or a
 * recording timer and switches between a full view and a small half view. The constructor inflates
 * the layout, hands it to the FloatingWindow base, looks up the child views and sizes the window
 * from a dimension resource. Callers drive the timer through resetTime, updateTime and
 * setBlinking, and the shape through shrinkToLittle, expandToFull and resetViewsForFull.
 * showWindow places, attaches and fades the window in before calling the base show.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.center;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevel.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowUtils;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.TimeUtil;

public class CenterFloatingWindow extends FloatingWindow {

    private TextView timeView;
    private LittleFloatingView halfView;
    private View rootView;
    private View fullView;
    private ImageView iconView;

    public CenterFloatingWindow(Context context) {
        super(context);
        // The root must exist before setContentView, and the lookup methods below read windowView,
        // so this order has to stay.
        rootView = inflateRootView();

        setContentView(rootView);
        findViews();
        initTimeView();
        initHalfView();

        // The same dimension sets both sides, so the window is square.
        int size = this.context.getResources().getDimensionPixelSize(R.dimen.tv_header_title);
        setWidth(size);
        setHeight(size);
    }

    private void findViews() {
        fullView = windowView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_float_center_layout_full);
        iconView = windowView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_float_center_iconview);
    }

    private void initTimeView() {
        timeView = windowView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_float_record_time);
        resetTime();
    }

    private void initHalfView() {
        halfView = windowView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_float_center_layout_half);
        halfView.setVisibility(View.INVISIBLE);
    }

    public void resetTime() {
        timeView.setText(TimeUtil.formatDuration(0));
    }

    public void showTimeText() {
        iconView.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
    }

    public void showIconView() {
        iconView.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the text to flash while blinking; null means blinking is off, which also stops
     * blinkTask from posting itself again.
     */
    private CharSequence pendingText = null;
    // Toggles the time text on and off every 500 ms while blinking is active
    private Runnable blinkTask = new Runnable() {
        // Kept across runs, so the first tick after creation shows the text and each later tick
        // flips between the text and an empty string.
        boolean isShow = false;

        @Override
        public void run() {
            if (pendingText != null) {
                isShow = !isShow;
                timeView.setText(isShow ? pendingText : "");
                windowView.postDelayed(this, 500);
            }
        }
    };

    public void setBlinking(boolean blinking) {
        if (blinking) {
            // Captured only once, so calling this again mid-blink does not save the blank text
            // shown on an off tick.
            if (pendingText == null) {
                pendingText = timeView.getText();
            }
            // Removing before posting keeps a single chain of ticks; two chains would flip the
            // text twice per 500 ms.
            windowView.removeCallbacks(blinkTask);
            windowView.post(blinkTask);
        } else {
            pendingText = null;
            windowView.removeCallbacks(blinkTask);
        }
    }

    public void updateTime(long millis, boolean immediately) {
        // With immediately true the text is set even when the window is hidden or the timer is not
        // visible; otherwise updates are skipped in those states.
        if (immediately) {
            timeView.setText(TimeUtil.formatDuration(millis));
        } else if (isShowing()
                && timeView.getVisibility() == View.VISIBLE) {
            timeView.setText(TimeUtil.formatDuration(millis));
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        rootView.setOnClickListener(onClickListener);
    }

    @Override
    protected ChildView createChildView(Context context) {
        return new CenterCanvasView(this.context);
    }

    private class CenterCanvasView extends ChildView {

        public CenterCanvasView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            FloatingWindowUtils.onCenterWindowDrawn();
        }
    }

    private View inflateRootView() {
        View root = LayoutInflater.from(context)
                .inflate(com.dorvito.capturefree.recorder.R.layout.durec_float_window_center_view, null);
        root.setBackgroundColor(0x1000);
        root.setClickable(true);

        return root;
    }

    public void shrinkToLittle() {
        windowView.setVisibility(View.VISIBLE);
        fullView.setVisibility(View.INVISIBLE);
        halfView.setVisibility(View.VISIBLE);

        // The half view is turned to match the side the window sits on, and the offset is cleared
        // before the layout is updated.
        halfView.setRotation(getSideRotation());
        setOffset(0);
        updateLayout();
    }

    public void expandToFull() {
        resetViewsForFull();
        Point point = computeAnchorPoint();

        // Pivoting on the anchor point keeps that edge fixed while the view shrinks to 80 percent;
        // the offset then shifts the window by a fifth of its width, for example -20 for a width
        // of 100.
        fullView.setPivotX(point.x);
        fullView.setPivotY(point.y);
        fullView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
        setOffset((int) (-getWidth() * 0.2f));
    }

    private Point computeAnchorPoint() {
        Point point = new Point();
        // For side 0 the anchor is the top middle, for 1 the left middle, for 2 the right middle
        // and for 3 the bottom middle; any other value leaves it at (0, 0).
        switch (getSide()) {
            case 0:
                point.x = getWidth() / 2;
                point.y = 0;
                break;
            case 1:
                point.x = 0;
                point.y = getHeight() / 2;
                break;
            case 2:
                point.x = getWidth();
                point.y = getHeight() / 2;
                break;
            case 3:
                point.x = getWidth() / 2;
                point.y = getHeight();
                break;
        }
        return point;
    }

    public void resetViewsForFull() {
        windowView.setVisibility(View.VISIBLE);
        fullView.setVisibility(View.VISIBLE);
        fullView.setScaleX(1f);
        fullView.setScaleY(1f);
        halfView.setVisibility(View.INVISIBLE);
        setOffset(0);
        updateLayout();
    }

    public boolean isLittleShown() {
        return halfView.getVisibility() == View.VISIBLE;
    }

    public boolean isClickableState() {
        return windowView.isClickable();
    }

    public void setWindowClickable(boolean clickable) {
        windowView.setClickable(clickable);
    }

    public boolean isWindowShown() {
        return windowView.isShown();
    }

    public void setWindowVisibility(int visibility) {
        windowView.setVisibility(visibility);
    }

    public void postWindowDelayed(Runnable action, int delayMillis) {
        windowView.postDelayed(action, delayMillis);
    }

    public ViewPropertyAnimator windowAnimate() {
        return windowView.animate();
    }

    public void setWindowAlpha(float alpha) {
        windowView.setAlpha(alpha);
    }

    public float getWindowAlpha() {
        return windowView.getAlpha();
    }

    public void showWindow(int x, int y) {
        setPosition(x, y);
        attachToWindow();
        // Alpha is zeroed before the view is made visible, so it fades in from transparent rather
        // than appearing at full opacity first.
        setWindowAlpha(0);
        setWindowVisibility(View.VISIBLE);
        windowAnimate().alpha(1).start();
        super.show();
    }

    @Override
    protected void onWindowShown() {
        super.onWindowShown();
        Analytics.logKeyValue("record_details", "record_show", null);
        FloatingWindowUtils.onCenterWindowShown();
    }

    @Override
    protected String getTitle() {
        return "悬浮窗母圈";
    }
}
