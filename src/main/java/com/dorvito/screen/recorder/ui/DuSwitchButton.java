/*
 * Draws a toggle from a track view and a thumb view, moving the thumb with translationX and
 * swapping both backgrounds to show the state. A click on the frame or on the thumb first passes
 * through an optional ClickInterceptor, then flips the state with a 250 ms animation and notifies
 * the OnCheckedChangeListener; setChecked changes the state without animation or notification. The
 * thumb's travel distance is known only after layout, so onLayout recomputes it and moves a
 * checked thumb into place.
 */
package com.dorvito.screen.recorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;

/**
 * 自定义SwitchButton控件
 */
public class DuSwitchButton extends FrameLayout implements View.OnClickListener {

    private View trackView;
    private View thumbView;
    /**
     * Frame width minus thumb width, recomputed in every onLayout; it is 0 before the first
     * layout, which makes both thumb movers return early.
     */
    private float thumbMaxTranslation;
    private OnCheckedChangeListener checkedChangeListener;
    private ObjectAnimator animator;
    private ClickInterceptor clickInterceptor;
    private boolean checked;

    public DuSwitchButton(Context context) {
        this(context, null);
    }

    public DuSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent, so the root's layout_* attributes are dropped and addView
        // gives it this frame's default layout params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.durec_switch_btn_layout, null);
        trackView = root.findViewById(R.id.durec_switch_track);
        thumbView = root.findViewById(R.id.durec_switch_thumb);
        // Both the thumb and the frame send clicks to onClick, so tapping either one toggles.
        thumbView.setOnClickListener(this);
        setOnClickListener(this);
        addView(root);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        thumbMaxTranslation = getWidth() - thumbView.getWidth();
        // Example: a 100px frame and a 40px thumb give 60px of travel. A checked state set before
        // layout could not move the thumb, so it is placed here along with the checked
        // backgrounds.
        if (thumbMaxTranslation != 0 && checked) {
            thumbView.setTranslationX(thumbMaxTranslation);
            setSwitchResource(checked);
        }
    }

    public void setClickInterceptor(ClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (clickInterceptor != null) {
            // The interceptor sees the state before the toggle; returning true blocks the change,
            // and no listener is notified.
            if (clickInterceptor.intercept(checked)) {
                return;
            }
        }

        // A disabled switch ignores any click that gets past the interceptor.
        if (isEnabled()) {
            setCheckedInternal(!checked, true);
        }
    }

    private void setCheckedInternal(boolean checked, boolean animate) {
        if (this.checked != checked) {
            // A running animation is cancelled so the thumb stops heading toward the old target.
            if(animator != null && animator.isStarted()) {
                animator.cancel();
            }
            if (animate) {
                animateThumb(checked);
                if (checkedChangeListener != null) {
                    // Only the animated path, which clicks use, notifies the listener;
                    // this.checked still holds the old value here, so !this.checked is the new
                    // state.
                    checkedChangeListener.onCheckedChanged(this, !this.checked);
                }
            } else {
                setThumbToCheckedState(checked);
                setSwitchResource(checked);
            }
            // Assigned last, so a listener calling getCheckStatus during the callback still reads
            // the old state.
            this.checked = checked;
        }
    }

    public void setChecked(boolean checked) {
        setCheckedInternal(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        thumbView.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        thumbView.setClickable(clickable);
    }

    public boolean getCheckStatus() {
        return checked;
    }

    private void animateThumb(final boolean checked) {
        // Before layout there is no travel distance, so neither the thumb nor the backgrounds
        // change, although setCheckedInternal still records the new state.
        if (thumbMaxTranslation == 0) {
            return;
        }
        float targetTranslationX = checked ? thumbMaxTranslation : 0;
        animator = ObjectAnimator.ofFloat(thumbView, TRANSLATION_X, targetTranslationX);
        animator.setDuration(250);
        // The backgrounds switch when the animation starts, not when it ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                setSwitchResource(checked);
            }
        });
        animator.start();
    }

    private void setThumbToCheckedState(boolean checked) {
        if (thumbMaxTranslation == 0) {
            return;
        }
        float targetTranslationX = checked ? thumbMaxTranslation : 0;
        thumbView.setTranslationX(targetTranslationX);
    }

    private void setSwitchResource(boolean checked) {
        trackView.setBackgroundResource(checked ? R.drawable.durec_switch_btn_track_checked : R.drawable.durec_switch_btn_track_normal);
        thumbView.setBackgroundResource(checked ? R.drawable.durec_switch_btn_thumb_checked : R.drawable.durec_switch_btn_thumb_normal);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(DuSwitchButton switchButton, boolean checked);
    }

    public interface ClickInterceptor {
        /**
         * Receives the current state; return true to consume the click without toggling.
         */
        boolean intercept(boolean currentCheckedStatus);
    }
}
