/*
 * Shows a large countdown number in a centered overlay window that cannot be touched, and counts
 * it down to zero. start adds the view to the WindowManager and shows the first number. A tick
 * runnable passed to ThreadUtils lowers remaining and fades the old number out; when the fade
 * ends, the new number scales in. When remaining drops to zero, or stop is called, the window is
 * removed and the listener is told once for each stop call.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * 显示倒计时数字的浮动view
 */
public class CountdownView extends FrameLayout {
    private TextView countText;

    private Animation scaleInAnimation;
    private Animation fadeOutAnimation;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Set true in start even when addView throws, and cleared in stop. It keeps the view from
     * being added or removed twice, and it makes a tick that runs after stop do nothing.
     */
    private boolean running = false;

    /**
     * The number on screen. tick lowers it before the fade starts, so the fade-end handler shows
     * the new value.
     */
    private int remaining = 0;

    private CountdownListener listener;

    public CountdownView(Context context) {
        super(context);

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();

        initTextView();
        initAnimations();
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The overlay window type comes from the current permission guide rather than a fixed
        // constant.
        lp.type = PermissionGuideProvider.getCurrentGuide().getWindowType(getContext());

        lp.format = PixelFormat.RGBA_8888;
        // Not focusable and not touchable, so the overlay takes no key input and touches reach
        // whatever is underneath.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // A square window of the countdown size, centered on screen, which the text view fills
        // completely.
        lp.width = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        lp.height = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        lp.gravity = Gravity.CENTER;
        lp.windowAnimations = R.style.durec_common_dialog_anim;

        return lp;
    }

    private void initTextView() {
        countText = new FontTextView(getContext());

        Resources res = getResources();

        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            res.getDimensionPixelSize(com.calrevel.R.dimen.spacer));

        int radius = res.getDimensionPixelSize(R.dimen.durec_countdown_shadow_radius);
        // The shadow is offset right by the radius and down by twice the radius.
        countText.setShadowLayer(radius, radius, radius * 2,
            res.getColor(appstacks.message.R.color.msc_detail_dialog_textsize_body));

        countText.setTextColor(getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
        countText.setGravity(Gravity.CENTER);
        countText.setAlpha(0.8f);

        addView(countText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initAnimations() {
        // Each time a number is shown, it grows from zero to full size around the view's center
        // over 500 ms.
        scaleInAnimation = new ScaleAnimation(
            0.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleInAnimation.setDuration(500);

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);

        // When the old number finishes fading, the already-decremented value is shown with the
        // scale-in.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateCountText();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Calling it again while running restarts at count without adding the window a second time.
     * Pending ticks are removed first so only one tick chain runs. Example with count 3: it shows
     * 3; the first tick, after a delay of 800, lowers it to 2 and fades to 2; later ticks, 1000
     * apart, show 1 and then reach 0 and call stop, so 0 is never displayed. A count of 0 or below
     * shows that value once and stops on the first tick.
     */
    public synchronized void start(int count) {
        if (!running) {
            running = true;

            countText.clearAnimation();
            countText.setVisibility(VISIBLE);

            try {
                // Add failures are swallowed, and running stays true, so stop still tries to
                // remove the view and still notifies the listener.
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                // ignore
            }
        }

        remaining = count;
        ThreadUtils.removeCallbacks(tick);
        updateCountText();
        ThreadUtils.dequeueDelay(tick, 800);
    }

    /**
     * Can be called when not running. The view is then left alone, but pending ticks are still
     * removed and onFinished still fires.
     */
    public synchronized void stop() {
        if (running) {
            running = false;

            countText.clearAnimation();
            countText.setVisibility(GONE);

            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                // ignore
            }

        }

        ThreadUtils.removeCallbacks(tick);

        if (listener != null) {
            listener.onFinished();
        }
    }

    private void updateCountText() {
        countText.setText(String.valueOf(remaining));
        countText.startAnimation(scaleInAnimation);
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that arrives after stop returns without scheduling another.
            if (!running) {
                return;
            }

            --remaining;

            if (remaining > 0) {
                playFadeOut();

                ThreadUtils.dequeueDelay(this, 1000);
            } else {
                stop();
            }
        }
    };

    private void playFadeOut() {
        countText.startAnimation(fadeOutAnimation);
    }

    public interface CountdownListener {
        /**
         * 调用 stop() 时的回调，倒计时走完或手动停止都会触发
         */
        void onFinished();
    }
}
