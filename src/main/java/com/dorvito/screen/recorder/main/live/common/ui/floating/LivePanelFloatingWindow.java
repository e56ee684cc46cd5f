/*
 * Base class for a panel window docked at a screen edge that slides open and shut each time its
 * root view is clicked. The constructor calls subclass hooks in a fixed order (config, size,
 * content, root view, views), then sets the margin to minus the width. show opens the panel once
 * with a simulated click and closes it five seconds later unless a click or cancelAutoHide stops
 * that; shouldDelayLayout can postpone this until the first layout. Each toggle moves X over 100
 * ms, and refreshes requested during the slide wait until it ends.
 */
package com.dorvito.screen.recorder.main.live.common.ui.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public abstract class LivePanelFloatingWindow extends FloatingWindow implements View.OnClickListener {
    protected ViewGroup rootView;
    private ValueAnimator autoHideAnimator;
    protected int landscapeOpenX;
    protected int portraitOpenX;
    protected int innerPadding;
    protected int outerPadding;
    protected int edgeOffset;
    protected boolean selected = false;
    /**
     * Lets startAutoHide run only once per window.
     */
    private boolean autoHidePending = true;
    /**
     * Set before cancelling so the end callback skips the closing click.
     */
    private boolean autoHideCancelled;
    private boolean animating;
    /**
     * Set by relayoutOrDefer during a slide; the slide's end listener then repositions and
     * refreshes.
     */
    private boolean layoutDeferred;
    protected boolean landscape;
    private boolean waitingLayout = false;
    private ToggleListener toggleListener;

    /**
     * setMargin(-getWidth()) uses the size set by initSize, and bindViews runs only after the root
     * view is set as content.
     */
    public LivePanelFloatingWindow(Context context, StreamInfo info) {
        super(context);
        setupConfig(info);
        initSize();
        landscape = DeviceRomUtils.getScreenWidth(this.context) < DeviceRomUtils.getScreenHeight(this.context);
        createContent();
        rootView = createRootView();
        setContent(rootView);
        updatePanelPosition();
        setMargin(-getWidth());
        bindViews();
    }

    protected void setupConfig(StreamInfo streamInfo) {
    }

    protected void initSize() {
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_width));
        setHeight(context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height));
    }

    public abstract int getLayoutId();

    protected abstract void createContent();

    protected abstract void bindViews();

    protected abstract ViewGroup createRootView();

    /**
     * Stores the flag in landscape, which animateSwitch reads to pick its open and closed X
     * values, then repositions through the subclass.
     */
    public void setCollapsed(boolean isCollapse) {
        this.landscape = isCollapse;
        onVisibilityChanged(isCollapse);
        updatePanelPosition();
        relayoutOrDefer();
    }

    protected abstract void updatePanelPosition();

    /**
     * During a slide the refresh is postponed, and the slide's end listener calls
     * updatePanelPosition and refresh instead.
     */
    protected void relayoutOrDefer() {
        if (!animating) {
            refresh();
        } else {
            layoutDeferred = true;
        }
    }

    /**
     * The listener removes itself on the first global layout, and waitingLayout makes onPanelShown
     * and startAutoHide run once for it.
     */
    private void addLayoutListener() {
        if (rootView == null) {
            if (!shouldDelayLayout()) {
                return;
            }
        }
        waitingLayout = true;
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }
                if (rootView != null && waitingLayout) {
                    waitingLayout = false;
                    onPanelShown();
                    startAutoHide();
                }
            }
        });
    }

    /**
     * Subclasses returning true from shouldDelayLayout get the auto-open only after the root view
     * is laid out, once its measured width exists for the slide.
     */
    @Override
    public void show() {
        super.show();
        if (!shouldDelayLayout()) {
            startAutoHide();
        } else {
            addLayoutListener();
        }
    }

    // Opens the panel once, then closes it again after the delay unless cancelled
    private void startAutoHide() {
        // The opening click runs before autoHideAnimator is assigned, so a cancelAutoHide reached
        // from onClick finds nothing to cancel. The 0..5 animator acts as a five-second timer, and
        // its values are unused.
        if (autoHidePending) {
            autoHidePending = false;
            if (rootView == null) {
                return;
            }
            rootView.performClick();
            int animationDuration = 5 * 1000;
            autoHideAnimator = ValueAnimator.ofInt(0, 5).setDuration(animationDuration);
            autoHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!autoHideCancelled && rootView != null) {
                        rootView.performClick();
                    }
                }
            });
            autoHideAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        toggleListener = null;
    }

    /**
     * Closed positions leave edgeOffset pixels on screen. In landscape, with panel width 400 and
     * edgeOffset 40, closed X is -400 + 40 = -360; in portrait with screen width 1080 it is 1080 -
     * 40 = 1040. Opening runs the same pair in reverse.
     */
    private void animateSwitch(final boolean isClose) {
        int startMargin = 0;
        int endMargin = 0;
        if (landscape) {
            startMargin = isClose ? landscapeOpenX : -getPanelWidth() + edgeOffset;
            endMargin = isClose ? -getPanelWidth() + edgeOffset : landscapeOpenX;
        } else {
            startMargin = isClose ? portraitOpenX : DeviceRomUtils.getScreenWidth(context) - edgeOffset;
            endMargin = isClose ? DeviceRomUtils.getScreenWidth(context) - edgeOffset : portraitOpenX;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startMargin, endMargin);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int m = (int) animation.getAnimatedValue();
                setX(m);
                refresh();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (layoutDeferred) {
                    layoutDeferred = false;
                    updatePanelPosition();
                    refresh();
                }
                onSlideChanged(isClose);
                if (isClose) {
                    rootView.setBackgroundResource(0);
                }
                rootView.setClickable(true);
            }
        });
        // Clicks are ignored until the slide ends and clickable is restored, so a second toggle
        // cannot start mid-slide.
        rootView.setClickable(false);
        valueAnimator.start();
        animating = true;
    }

    @Override
    public void onClick(View view) {
        // When selected becomes true the panel opens; when it becomes false it closes.
        if (view == rootView) {
            cancelAutoHide();
            selected = !selected;
            onSelected(selected);
            if (toggleListener != null) {
                toggleListener.onToggled(selected);
            }
            animateSwitch(!selected);
        }
    }

    protected boolean shouldDelayLayout() {
        return false;
    }

    protected void onPanelShown() {
    }

    protected abstract void onSelected(boolean s);

    protected abstract void onSlideChanged(boolean closed);

    protected abstract void onVisibilityChanged(boolean b);

    /**
     * Slides the panel open, as a tap on it does, so the comments show while the user types.
     */
    public void showInput() {
        if (!selected && rootView != null) {
            rootView.performClick();
        }
    }

    /**
     * The flag is set first because ValueAnimator.cancel also delivers onAnimationEnd.
     */
    public void cancelAutoHide() {
        if (autoHideAnimator != null) {
            autoHideCancelled = true;
            autoHideAnimator.cancel();
            autoHideAnimator = null;
        }
    }

    /**
     * Zero until the root view is measured.
     */
    protected int getPanelWidth() {
        if (rootView != null) {
            return rootView.getMeasuredWidth();
        }
        return 0;
    }

    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public interface ToggleListener {
        void onToggled(boolean isLoading);
    }

    public abstract void setPanelX(int x);
}
